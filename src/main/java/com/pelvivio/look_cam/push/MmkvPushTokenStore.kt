/*
 * Stores the push token, the last registration the server accepted, and the set of devices with
 * push turned off, each under its own key in one MMKV file. A registration is kept as a token plus
 * a device id set, so a caller can compare it with what it wants to register.
 */
package com.pelvivio.look_cam.push

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.tencent.mmkv.MMKV

/** [PushTokenStore] in the MMKV file "push_token". */
class MmkvPushTokenStore(context: Context) : PushTokenStore {
    /**
     * The file is opened lazily, so MMKV is initialized and opened on first use instead of at
     * construction.
     */
    private val mmkv: MMKV by lazy {
        MMKVManager.initialize(context)
        MMKV.mmkvWithID(MMKV_ID)
    }

    override fun getToken(): String? = mmkv.decodeString(KEY_TOKEN)?.takeIf { it.isNotBlank() }

    override fun saveToken(token: String) {
        mmkv.encode(KEY_TOKEN, token)
    }

    override fun getRegistration(): PushRegistration? {
        // With no saved registered token there is no registration, even if a device id set is
        // stored.
        val token = mmkv.decodeString(KEY_REGISTERED_TOKEN)?.takeIf { it.isNotBlank() } ?: return null
        return PushRegistration(token, mmkv.decodeStringSet(KEY_REGISTERED_DEVICE_IDS).orEmpty())
    }

    override fun saveRegistration(registration: PushRegistration) {
        mmkv.encode(KEY_REGISTERED_TOKEN, registration.token)
        mmkv.encode(KEY_REGISTERED_DEVICE_IDS, registration.deviceIds)
    }

    override fun getPushDisabledDeviceIds(): Set<String> = mmkv.decodeStringSet(KEY_PUSH_DISABLED).orEmpty()

    override fun setPushDisabled(deviceId: String, disabled: Boolean) {
        // This reads the whole set, changes it and writes it back, so adding an id already present
        // or removing an absent one leaves the set unchanged.
        val current = getPushDisabledDeviceIds()
        mmkv.encode(KEY_PUSH_DISABLED, if (disabled) current + deviceId else current - deviceId)
    }

    private companion object {
        const val MMKV_ID = "push_token"
        const val KEY_TOKEN = "token"
        const val KEY_REGISTERED_TOKEN = "registered_token"
        const val KEY_REGISTERED_DEVICE_IDS = "registered_device_ids"
        const val KEY_PUSH_DISABLED = "push_disabled_device_ids"
    }
}
