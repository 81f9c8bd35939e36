package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceStatus

/** The outcome of preparing a preview session; the lease of a ready session is the caller's to close. */
sealed interface DevicePreviewSessionPreparation {
    data class Ready(val device: DeviceDetail, val lease: PpcsSessionLease) : DevicePreviewSessionPreparation

    /** Connected, but the camera still has the factory password. */
    data class DefaultPassword(val device: DeviceDetail, val lease: PpcsSessionLease) : DevicePreviewSessionPreparation

    data class PasswordError(val device: DeviceDetail, val status: DeviceStatus) : DevicePreviewSessionPreparation

    data class Invalid(val message: UiText, val status: DeviceStatus? = null) : DevicePreviewSessionPreparation
}
