package com.pelvivio.look_cam.push

/** The app's push token and what the message server last accepted for it. */
interface PushTokenStore {
    /** The push token of this installation, null until one was made or handed over. */
    fun getToken(): String?

    fun saveToken(token: String)

    fun getRegistration(): PushRegistration?

    fun saveRegistration(registration: PushRegistration)

    /** Cameras saved with push messages off (a LAN import into a list that had cameras already). */
    fun getPushDisabledDeviceIds(): Set<String>

    fun setPushDisabled(deviceId: String, disabled: Boolean)
}

/** A token and the cameras whose alarms the server sends to it. */
data class PushRegistration(
    val token: String,
    val deviceIds: Set<String>,
)
