/*
 * Stores the download history as one JSON string under a single key of its own MMKV instance.
 * saveHistory turns each record into a JSON object and overwrites the stored array. loadHistory
 * parses that array back one element at a time, so a missing or unparsable array gives an empty
 * list, while a single unreadable element is simply left out.
 */
package com.pelvivio.look_cam.ui.download

import android.content.Context
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the download history as one JSON array in its own MMKV file. A record that cannot be read
 * back is skipped rather than losing the whole history.
 */
class MmkvDownloadCenterStore(
    context: Context,
) : DownloadCenterStore {

    private val kv: MMKV = MMKV.mmkvWithID(MMKV_ID)

    override fun loadHistory(): List<DownloadTaskRecord> {
        val raw = kv.decodeString(KEY_HISTORY) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Each element is converted in its own runCatching, so a non-object entry or a record
        // without a required key becomes null, and mapNotNull drops it.
        return (0 until array.length()).mapNotNull { index ->
            runCatching { array.getJSONObject(index).toRecord() }.getOrNull()
        }
    }

    override fun saveHistory(records: List<DownloadTaskRecord>) {
        val array = JSONArray()
        records.forEach { array.put(it.toJson()) }
        // The whole array is replaced on each call, so the list passed in must be the complete
        // history.
        kv.encode(KEY_HISTORY, array.toString())
    }

    private fun DownloadTaskRecord.toJson(): JSONObject = JSONObject()
        .put("taskId", taskId)
        .put("sourceType", sourceType)
        .put("deviceId", deviceId)
        .put("deviceDisplayName", deviceDisplayName)
        .put("displayName", displayName)
        .put("status", status)
        .put("downloadedBytes", downloadedBytes)
        .put("totalBytes", totalBytes)
        .put("localPath", localPath ?: JSONObject.NULL)
        .put("failureMessage", failureMessage ?: JSONObject.NULL)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)

    /**
     * getString throws for a missing taskId, sourceType or status, which is what makes loadHistory
     * skip such a record. The other fields fall back to an empty string or 0.
     */
    private fun JSONObject.toRecord(): DownloadTaskRecord = DownloadTaskRecord(
        taskId = getString("taskId"),
        sourceType = getString("sourceType"),
        deviceId = optString("deviceId"),
        deviceDisplayName = optString("deviceDisplayName"),
        displayName = optString("displayName"),
        status = getString("status"),
        downloadedBytes = optLong("downloadedBytes"),
        totalBytes = optLong("totalBytes"),
        localPath = optNullableString("localPath"),
        failureMessage = optNullableString("failureMessage"),
        createdAt = optLong("createdAt"),
        updatedAt = optLong("updatedAt"),
    )

    /**
     * isNull is true for an absent key and for JSONObject.NULL, which toJson writes for null
     * values. optString alone would turn that NULL into the text "null".
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name)

    private companion object {
        private const val MMKV_ID = "download_center"
        private const val KEY_HISTORY = "history"
    }
}
