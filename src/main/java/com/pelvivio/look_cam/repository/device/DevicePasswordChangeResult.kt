/*
 * Outcomes of a device password change; Failed alone carries a UiText message, while the other
 * four are singleton data objects without data.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.ui.UiText

sealed interface DevicePasswordChangeResult {
    data object Success : DevicePasswordChangeResult
    data object ChangedReconnectPending : DevicePasswordChangeResult
    data object ChangedLocalSyncFailed : DevicePasswordChangeResult
    data class Failed(val message: UiText) : DevicePasswordChangeResult
    data object Indeterminate : DevicePasswordChangeResult
}
