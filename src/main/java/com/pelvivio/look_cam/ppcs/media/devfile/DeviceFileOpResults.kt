package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * Result of one device-file operation (list, download, delete): the value, or the single reason
 * the mappers in DeviceFileOpResult.kt reduce every failure to.
 */
sealed interface DeviceFileOpResult<out T> {
    data class Success<out T>(val value: T) : DeviceFileOpResult<T>

    data class Failure(val reason: DeviceFileFailureReason) : DeviceFileOpResult<Nothing>
}
