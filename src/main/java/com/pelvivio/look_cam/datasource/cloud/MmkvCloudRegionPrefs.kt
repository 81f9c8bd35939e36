package com.pelvivio.look_cam.datasource.cloud

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.tencent.mmkv.MMKV

/**
 * Per device: the storage region the user chose, and the region and time zone last reported to
 * the cloud, so a report is only sent again when one of them changes.
 */
class MmkvCloudRegionPrefs(context: Context) {
    private val mmkv: MMKV by lazy {
        MMKVManager.initialize(context)
        MMKV.mmkvWithID(MMKV_ID)
    }

    fun chosenRegionKey(deviceId: String): String? = mmkv.decodeString(CHOSEN + deviceId)

    fun setChosenRegionKey(deviceId: String, regionKey: String) {
        mmkv.encode(CHOSEN + deviceId, regionKey)
    }

    /** The region key and time zone id last reported for the device, or null before the first report. */
    fun reportedRegion(deviceId: String): Pair<String, String>? {
        val key = mmkv.decodeString(REPORTED_REGION + deviceId) ?: return null
        return key to mmkv.decodeString(REPORTED_TIME_ZONE + deviceId).orEmpty()
    }

    fun setReportedRegion(deviceId: String, regionKey: String, timeZoneId: String) {
        mmkv.encode(REPORTED_REGION + deviceId, regionKey)
        mmkv.encode(REPORTED_TIME_ZONE + deviceId, timeZoneId)
    }

    private companion object {
        const val MMKV_ID = "cloud_region"
        const val CHOSEN = "chosen:"
        const val REPORTED_REGION = "reported:"
        const val REPORTED_TIME_ZONE = "reportedTz:"
    }
}
