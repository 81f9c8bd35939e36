/*
 * Turns a device id into a preview outcome by loading the device detail, requesting a
 * Preview-purpose session with the stored password, and mapping the result to a
 * DevicePreviewSessionPreparation case. A successful acquire yields Ready, or DefaultPassword when
 * the stored password is the default and prompting is neither skipped nor suppressed; both carry
 * the lease. Failures are translated through DeviceStatus into PasswordError or an Invalid case
 * with a user-facing message.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * Holds no state of its own, so each prepare call stands alone.
 */
internal class DevicePreviewSessionPreparer(
    private val deviceRepository: DeviceRepository,
    private val sessionManager: PpcsSessionManager
) {
    suspend fun prepare(
        deviceId: String,
        skipDefaultPasswordPrompt: Boolean
    ): DevicePreviewSessionPreparation {
        // The id is trimmed before lookup, and a repository error ends preparation at once with
        // its message, before any session is requested.
        val detail = when (val result = deviceRepository.loadDeviceDetail(deviceId.trim())) {
            is AppResult.Error -> return DevicePreviewSessionPreparation.Invalid(result.message)
            is AppResult.Success -> result.data
        }
        // Connects with the id and password from the loaded detail, not the raw argument.
        val acquireResult = sessionManager.acquireSession(
            request = PpcsSessionConnectRequest(
                virtualDeviceId = detail.deviceId,
                password = detail.password,
                allowWarmSessionReuse = true
            ),
            purpose = PpcsSessionPurpose.Preview
        )
        return when (acquireResult) {
            is PpcsSessionAcquireResult.Success -> {
                // The caller's skip flag overrides the check, so a device still on
                // DEFAULT_PASSWORD gives Ready when skipDefaultPasswordPrompt is true.
                if (!skipDefaultPasswordPrompt && shouldPromptForDefaultPassword(detail)) {
                    DevicePreviewSessionPreparation.DefaultPassword(
                        device = detail,
                        lease = acquireResult.lease
                    )
                } else {
                    DevicePreviewSessionPreparation.Ready(
                        device = detail,
                        lease = acquireResult.lease
                    )
                }
            }

            is PpcsSessionAcquireResult.Failure -> {
                // Failure states with no DeviceStatus mapping fall back to a generic failure
                // message that carries no status.
                val status = acquireResult.state.toDeviceStatusOrNull()
                    ?: return DevicePreviewSessionPreparation.Invalid(
                        UiText.Resource(R.string.global_operation_failed)
                    )
                // A password error keeps the device detail in the result, while every other status
                // becomes Invalid with a message from messageForStatus.
                if (status == com.pelvivio.look_cam.repository.device.DeviceStatus.PasswordError) {
                    DevicePreviewSessionPreparation.PasswordError(
                        device = detail,
                        status = status
                    )
                } else {
                    DevicePreviewSessionPreparation.Invalid(
                        message = messageForStatus(detail, status),
                        status = status
                    )
                }
            }
        }
    }

    private fun shouldPromptForDefaultPassword(device: DeviceDetail): Boolean {
        // Surrounding whitespace is trimmed first, so a padded default still counts, and the
        // device's own suppress flag also disables the prompt.
        return device.password.trim() == DEFAULT_PASSWORD && !device.suppressDefaultPasswordPrompt
    }

    /**
     * Only these five session states map to a status, and any other state gives null.
     */
    private fun PpcsSessionState.toDeviceStatusOrNull(): DeviceStatus? {
        return when (this) {
            PpcsSessionState.PasswordError -> DeviceStatus.PasswordError
            PpcsSessionState.ConnectOver -> DeviceStatus.ConnectOver
            PpcsSessionState.InvalidId -> DeviceStatus.InvalidId
            PpcsSessionState.Offline -> DeviceStatus.Offline
            PpcsSessionState.Denied -> DeviceStatus.Denied
            else -> null
        }
    }

    private fun messageForStatus(device: DeviceDetail, status: DeviceStatus): UiText {
        return when (status) {
            DeviceStatus.PasswordError -> UiText.Resource(R.string.devlist_action_pwd_error)
            // Names the device by its alias, falling back to the device id when the alias is blank
            // or empty.
            DeviceStatus.Offline -> UiText.Resource(
                resId = R.string.device_offline_tip_named,
                args = listOf(device.alias.ifBlank { device.deviceId })
            )

            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_connect_tip)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
            DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
        }
    }

    private companion object {
        const val DEFAULT_PASSWORD = "123456"
    }
}
