package com.pelvivio.look_cam.repository.device

/**
 * The status one check gave a camera, with the capabilities its login reported. A zero
 * statusUpdatedAtMs means "not stamped yet": the store stamps it when it records the snapshot.
 */
data class DeviceStatusSnapshot(
    val status: DeviceStatus,
    val isFourGDevice: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val statusUpdatedAtMs: Long = 0L,
    /** When the camera last answered, 0 when it never did. */
    val lastContactAtMillis: Long = 0L,
) {
    /** The status the app acts on; see [toAccessValidationStatus]. */
    val resolvedStatus: DeviceStatus
        get() = toAccessValidationStatus()
}

/**
 * A check that ended while still connecting reached no conclusion, so access validation treats
 * the camera as offline; every other status stands as it is.
 */
fun DeviceStatusSnapshot.toAccessValidationStatus(): DeviceStatus =
    if (status == DeviceStatus.Connecting) DeviceStatus.Offline else status
