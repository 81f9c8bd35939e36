package com.pelvivio.look_cam.datasource.prefs

import android.content.Context
import com.tencent.mmkv.MMKV

object MMKVManager {

    /** Called once from App.onCreate, before any MMKV-backed store opens its file. */
    fun initialize(context: Context) {
        MMKV.initialize(context.applicationContext)
    }
}
