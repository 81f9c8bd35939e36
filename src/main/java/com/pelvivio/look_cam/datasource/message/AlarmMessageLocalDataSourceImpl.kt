/*
 * Caches each camera's latest first page of alarm messages in one JSON file, where each device id
 * maps to a page object. Each public call takes the same lock and reads the whole file, and saves
 * and drops rewrite the whole file, so calls on one instance don't lose each other's updates.
 * readAll and writeAll are the only file access, and toJson and toPage convert a page to and from
 * the stored shape.
 */
package com.pelvivio.look_cam.datasource.message

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.repository.message.AlarmMessage
import com.pelvivio.look_cam.repository.message.AlarmMessageFile
import com.pelvivio.look_cam.repository.message.AlarmMessagePage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each camera's last first page in one JSON file in the app's files folder (device id to
 * page). Calls run on the caller's thread; the repository calls them on IO.
 */
class AlarmMessageLocalDataSourceImpl(
    context: Context,
    private val logger: Logger,
) : AlarmMessageLocalDataSource {
    private val file = File(context.filesDir, FILE_NAME)
    /**
     * Guards the read-modify-write in each public call. Without it, two saves could read the same
     * old file, and the later write would erase the earlier one.
     */
    private val lock = Any()

    override fun readFirstPage(deviceId: String): AlarmMessagePage? = synchronized(lock) {
        // Looks up by the trimmed id; a camera with no stored entry gives null.
        deviceId.trim().let { id -> readAll().optJSONObject(id)?.toPage(id) }
    }

    override fun saveFirstPage(page: AlarmMessagePage) = synchronized(lock) {
        writeAll(readAll().put(page.deviceId, page.toJson()))
    }

    override fun retainDevices(deviceIds: Set<String>) = synchronized(lock) {
        val all = readAll()
        // The dropped keys are copied into a list before removal, so the keys() iterator is not
        // changed while it is walked. The file is rewritten only when something was actually
        // dropped.
        val dropped = all.keys().asSequence().filter { it !in deviceIds }.toList()
        if (dropped.isNotEmpty()) {
            dropped.forEach(all::remove)
            writeAll(all)
        }
    }

    // A missing or damaged file reads as no copies rather than failing the message list.
    private fun readAll(): JSONObject {
        if (!file.isFile) return JSONObject()
        return runCatching { JSONObject(file.readText()) }
            .onFailure { logger.w(TAG, "messages.local.read.failed", it) }
            .getOrDefault(JSONObject())
    }

    // Written to a temporary file first, so a crash mid-write leaves the old copy whole.
    private fun writeAll(all: JSONObject) {
        val temp = File(file.parentFile, "$FILE_NAME.tmp")
        temp.writeText(all.toString())
        // If the rename onto the existing file fails, the old file is deleted and the rename is
        // tried once more.
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }

    /**
     * Writes exactly the fields toPage reads back. The device id is the outer key, not a field of
     * the page.
     */
    private fun AlarmMessagePage.toJson(): JSONObject = JSONObject()
        .put("page", page)
        .put("pageSize", pageSize)
        .put("total", total)
        .put(
            "messages",
            JSONArray(
                messages.map { message ->
                    JSONObject()
                        .put("id", message.id)
                        .put("type", message.type)
                        .put("time", message.time)
                        .put("files", JSONArray(message.files.map { JSONObject().put("id", it.id).put("url", it.url) }))
                },
            ),
        )

    private fun JSONObject.toPage(deviceId: String): AlarmMessagePage =
        AlarmMessagePage(
            deviceId = deviceId,
            page = getInt("page"),
            pageSize = getInt("pageSize"),
            total = getInt("total"),
            messages = getJSONArray("messages").objects().map { message ->
                AlarmMessage(
                    id = message.getString("id"),
                    deviceId = deviceId,
                    type = message.getInt("type"),
                    time = message.getString("time"),
                    files = message.getJSONArray("files").objects().map { AlarmMessageFile(it.getString("id"), it.getString("url")) },
                )
            },
        )

    /**
     * Lists the array's elements as objects; getJSONObject throws when an element is not an
     * object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

    private companion object {
        const val TAG = "AlarmMessageLocal"
        const val FILE_NAME = "alarm_messages.json"
    }
}
