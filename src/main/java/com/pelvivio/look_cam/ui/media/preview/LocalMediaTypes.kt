package com.pelvivio.look_cam.ui.media.preview

import java.util.Locale

/** Tells local media kinds apart by file extension. */
object LocalMediaTypes {
    private val videoExtensions = setOf("mp4", "mov", "mkv", "3gp")
    private val audioExtensions = setOf("m4a", "aac", "mp3", "wav", "amr")
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "bmp")

    fun isVideo(path: String): Boolean = extensionOf(path) in videoExtensions

    fun isAudio(path: String): Boolean = extensionOf(path) in audioExtensions

    /** Videos (a frame) and images can be drawn as a thumbnail; audio and unknown files cannot. */
    fun supportsThumbnail(path: String): Boolean {
        val extension = extensionOf(path)
        return extension in videoExtensions || extension in imageExtensions
    }

    private fun extensionOf(path: String): String =
        path.trim().substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
}
