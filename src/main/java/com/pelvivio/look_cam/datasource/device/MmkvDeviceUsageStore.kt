package com.pelvivio.look_cam.datasource.device

import android.content.Context
import com.tencent.mmkv.MMKV
import org.json.JSONObject

/** Keeps the preview times in MMKV as one JSON object, device id to time in ms. */
class MmkvDeviceUsageStore(
    @Suppress("UNUSED_PARAMETER") context: Context,
) : DeviceUsageStore {
    private val mmkv: MMKV by lazy { MMKV.mmkvWithID(MMKV_ID) }

    override fun readLastPreviewTimes(): Map<String, Long> {
        val json = mmkv.decodeString(KEY_LAST_PREVIEW_TIMES, null) ?: return emptyMap()
        // A damaged value reads as no usage rather than failing the device list.
        val stored = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        return stored.keys().asSequence().associateWith { stored.optLong(it) }
    }

    override fun writeLastPreviewTimes(lastPreviewAtByDevice: Map<String, Long>) {
        mmkv.encode(KEY_LAST_PREVIEW_TIMES, JSONObject(lastPreviewAtByDevice).toString())
    }

    private companion object {
        const val MMKV_ID = "device_usage"
        const val KEY_LAST_PREVIEW_TIMES = "last_preview_times"
    }
}
