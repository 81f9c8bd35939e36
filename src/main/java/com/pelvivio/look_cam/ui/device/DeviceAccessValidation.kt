package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceStatus

/** Whether a camera may be previewed or refreshed, with the status the check went by. */
sealed interface DeviceAccessValidation {
    data class Ready(val detail: DeviceDetail, val status: DeviceStatus? = null) : DeviceAccessValidation

    /** Reachable, but still on the factory password. */
    data class DefaultPassword(val detail: DeviceDetail, val status: DeviceStatus? = null) : DeviceAccessValidation

    data class PasswordError(val detail: DeviceDetail, val status: DeviceStatus) : DeviceAccessValidation

    data class Invalid(val message: UiText, val status: DeviceStatus? = null) : DeviceAccessValidation
}

/** Whether a camera's details may be edited. */
sealed interface DeviceEditAccessValidation {
    data class Allowed(val detail: DeviceDetail) : DeviceEditAccessValidation

    data class Blocked(val message: UiText) : DeviceEditAccessValidation
}

/** Whether a screen may filter by a camera; AllDevices when no camera is chosen. */
sealed interface DeviceFilterAccessValidation {
    data object AllDevices : DeviceFilterAccessValidation

    data class Accessible(val detail: DeviceDetail) : DeviceFilterAccessValidation

    data class Inaccessible(val deviceId: String, val message: UiText) : DeviceFilterAccessValidation
}
