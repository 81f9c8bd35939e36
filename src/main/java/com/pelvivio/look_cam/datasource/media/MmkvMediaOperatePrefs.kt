/*
 * Stores the last camera used on the media pages as one string in its own MMKV file, which is
 * opened on the first read or write.
 */
package com.pelvivio.look_cam.datasource.media

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.tencent.mmkv.MMKV

/** [MediaOperatePrefs] in the MMKV file "media_operate". */
class MmkvMediaOperatePrefs(context: Context) : MediaOperatePrefs {
    /**
     * MMKV is initialized before the file is opened, so this store also works if it is touched
     * before the app's own startup call.
     */
    private val mmkv: MMKV by lazy {
        MMKVManager.initialize(context)
        MMKV.mmkvWithID(MMKV_ID)
    }

    override fun getLastDevFileOperateDeviceId(): String? =
        mmkv.decodeString(LAST_DEV_FILE_OPERATE_DEVICE_ID)?.takeIf { it.isNotBlank() }

    override fun setLastDevFileOperateDeviceId(deviceId: String?) {
        mmkv.encode(LAST_DEV_FILE_OPERATE_DEVICE_ID, deviceId?.trim()?.takeIf { it.isNotBlank() })
    }

    private companion object {
        const val MMKV_ID = "media_operate"
        const val LAST_DEV_FILE_OPERATE_DEVICE_ID = "lastDevFileOperateDeviceId"
    }
}
