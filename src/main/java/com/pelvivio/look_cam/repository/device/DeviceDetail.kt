package com.pelvivio.look_cam.repository.device

/** One saved camera with everything stored about it. */
data class DeviceDetail(
    val deviceId: String,
    val alias: String,
    val password: String,
    val status: DeviceStatus = DeviceStatus.Offline,
    val statusUpdatedAtMs: Long = 0L,
    val deviceType: String = "",
    val imei: String = "",
    val iccid: String = "",
    val expectedFourG: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val suppressDefaultPasswordPrompt: Boolean = false,
    val hdMode: Boolean = false,
    val stream: Int = 0,
) {
    /** A camera counts as 4G once it is expected on a mobile network. */
    fun isFourGDevice(): Boolean = expectedFourG
}
