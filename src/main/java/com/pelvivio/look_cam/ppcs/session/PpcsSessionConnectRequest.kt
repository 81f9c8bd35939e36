package com.pelvivio.look_cam.ppcs.session

/**
 * What to connect to: the device, its password, the connect mode byte handed to the SDK ([lanSearch]: 126 search
 * the local network first, 63 when the phone is on the camera's access point) and whether a logged-in session kept
 * warm with the same password and mode may be reused.
 */
data class PpcsSessionConnectRequest(
    val virtualDeviceId: String,
    val password: String,
    val lanSearch: Byte = DEFAULT_LAN_SEARCH,
    val allowWarmSessionReuse: Boolean = true,
) {
    companion object {
        const val DEFAULT_LAN_SEARCH: Byte = 126
        const val AP_LAN_SEARCH: Byte = 63
    }
}
