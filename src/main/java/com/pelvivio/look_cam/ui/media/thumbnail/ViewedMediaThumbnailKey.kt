/*
 * Builds string keys that identify viewed media thumbnails from SD-card, cloud and message
 * sources. Each key is a "|"-joined list led by a source tag, with text fields trimmed. digest
 * turns any key into a fixed-length SHA-256 hex string.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

import java.security.MessageDigest

object ViewedMediaThumbnailKey {

    fun sd(
        deviceId: String,
        remotePath: String,
        sizeBytes: Long,
        lastModified: Long,
    ): String {
        return listOf(
            "sd",
            deviceId.trim(),
            remotePath.trim(),
            sizeBytes.toString(),
            lastModified.toString(),
        ).joinToString("|")
    }

    fun cloud(
        deviceId: String,
        fileId: Int,
        name: String,
        sizeBytes: Long,
        lastModified: Long,
    ): String {
        return listOf(
            "cloud",
            deviceId.trim(),
            fileId.toString(),
            name.trim(),
            sizeBytes.toString(),
            lastModified.toString(),
        ).joinToString("|")
    }

    fun message(
        messageId: String,
        firstFileUrl: String,
    ): String {
        // Hashing the URL gives a fixed-length, "|"-free field, so a long or odd URL cannot change
        // the key's shape.
        return listOf(
            "message",
            messageId.toString(),
            sha256(firstFileUrl.trim()),
        ).joinToString("|")
    }

    fun digest(key: String): String = sha256(key.trim())

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
        // becomes "ff" and the digest is 64 characters.
        return bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }
}
