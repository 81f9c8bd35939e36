/*
 * Changes a camera's access password over a PPCS configuration session, then saves the new
 * password in the local device store and reconnects with it. changePassword validates its input
 * and sends one modify-password command, authenticated with the old password. It then turns the
 * command outcome into a DevicePasswordChangeResult. When no usable reply arrives,
 * confirmAmbiguousChange probes the device with fresh connections to learn whether the change
 * applied, and may resend the command once. Each path that concludes the change took effect runs
 * through finalizeChangedPassword, which writes the local copy before any reconnect.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.modifyPasswordLogged
import com.pelvivio.look_cam.ppcs.protocol.config.runConfigSession
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsConfigSessionResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsModifyPasswordRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PpcsDevicePasswordRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
    private val deviceRepository: DeviceRepository,
) : BaseRepository(),
    DevicePasswordRepository {

    override suspend fun changePassword(
        deviceId: String,
        oldPassword: String,
        newPassword: String,
    ): DevicePasswordChangeResult {
        // The trimmed id is used for every later session call and for the store update. An id that
        // is blank after trimming is rejected before any network work.
        val trimmedId = deviceId.trim()
        if (trimmedId.isBlank()) {
            return DevicePasswordChangeResult.Failed(
                UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        // Only the new password is checked against the policy. The old password is sent unchanged
        // and only the device judges it.
        if (!DeviceAccessPasswordPolicy.isValidInput(newPassword)) {
            return DevicePasswordChangeResult.Failed(
                UiText.Resource(R.string.device_add_pwd_invalid),
            )
        }

        // Logging starts only after both checks pass, so early validation failures write no start
        // entry.
        logConfigWriteStart(logger, logTag, "password.change", trimmedId)
        // Any exception other than cancellation thrown during the exchange becomes the generic
        // failure message instead of reaching the caller.
        return runCatching {
            when (val attempt = sendModifyPasswordOnce(trimmedId, oldPassword, newPassword)) {
                PasswordCommandAttempt.Changed -> finalizeChangedPassword(
                    deviceId = trimmedId,
                    newPassword = newPassword,
                    alreadyConnectedWithNewPassword = false,
                )

                is PasswordCommandAttempt.Rejected -> {
                    DevicePasswordChangeResult.Failed(attempt.message)
                }

                is PasswordCommandAttempt.ConnectFailed -> {
                    DevicePasswordChangeResult.Failed(mapConnectFailure(attempt.state))
                }

                PasswordCommandAttempt.Ambiguous -> {
                    confirmAmbiguousChange(trimmedId, oldPassword, newPassword)
                }
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            logger.w(logTag, "password.change.unexpected device=$trimmedId", error)
            DevicePasswordChangeResult.Failed(
                UiText.Resource(R.string.dev_setting_acc_pwd_fail),
            )
        }.also { result ->
            when (result) {
                DevicePasswordChangeResult.Success,
                DevicePasswordChangeResult.ChangedReconnectPending,
                DevicePasswordChangeResult.ChangedLocalSyncFailed,
                -> logConfigWriteComplete(logger, logTag, "password.change", trimmedId)

                DevicePasswordChangeResult.Indeterminate -> {
                    logger.w(logTag, "password.change.indeterminate device=$trimmedId")
                }

                is DevicePasswordChangeResult.Failed -> {
                    logger.w(logTag, "password.change.failed device=$trimmedId")
                }
            }
        }
    }

    /**
     * Works out whether an unanswered password change took effect by reconnecting
     * with the new password and, if that is refused, retrying with the old one.
     */
    private suspend fun confirmAmbiguousChange(
        deviceId: String,
        oldPassword: String,
        newPassword: String,
    ): DevicePasswordChangeResult {
        // A fresh connection that succeeds with the new password shows the device already applied
        // the change. finalizeChangedPassword then skips a second connect.
        val newPasswordConnect = connectFresh(deviceId, newPassword)
        if (newPasswordConnect is PpcsSessionConnectResult.Success) {
            return finalizeChangedPassword(deviceId, newPassword, alreadyConnectedWithNewPassword = true)
        }

        // The cast relies on a connect result being either Success or Failure. The exhaustive
        // match in finalizeChangedPassword treats these as the only two cases.
        val newPasswordFailure = newPasswordConnect as PpcsSessionConnectResult.Failure
        // A failure other than a password refusal, such as a timeout, says nothing about which
        // password is in effect. So the result is reported as undetermined rather than failed.
        if (newPasswordFailure.state != PpcsSessionState.PasswordError) {
            return DevicePasswordChangeResult.Indeterminate
        }

        // If the new password is refused but the old one is accepted, the change did not apply, so
        // resending it is reasonable. If the old password is also refused, the state cannot be
        // decided.
        val oldPasswordConnect = connectFresh(deviceId, oldPassword)
        if (oldPasswordConnect !is PpcsSessionConnectResult.Success) {
            return DevicePasswordChangeResult.Indeterminate
        }

        // This is the single retry. If it is ambiguous again, only one more connect with the new
        // password is tried and no third command is sent, so at most two modify commands go out
        // per call.
        return when (val retry = sendModifyPasswordOnce(deviceId, oldPassword, newPassword)) {
            PasswordCommandAttempt.Changed -> {
                finalizeChangedPassword(deviceId, newPassword, alreadyConnectedWithNewPassword = false)
            }

            is PasswordCommandAttempt.Rejected -> {
                DevicePasswordChangeResult.Failed(retry.message)
            }

            is PasswordCommandAttempt.ConnectFailed -> {
                DevicePasswordChangeResult.Failed(mapConnectFailure(retry.state))
            }

            PasswordCommandAttempt.Ambiguous -> {
                val verifyNew = connectFresh(deviceId, newPassword)
                if (verifyNew is PpcsSessionConnectResult.Success) {
                    finalizeChangedPassword(deviceId, newPassword, alreadyConnectedWithNewPassword = true)
                } else {
                    DevicePasswordChangeResult.Indeterminate
                }
            }
        }
    }

    /**
     * Opens a configuration session authenticated with the old password and runs the modify
     * command inside it. Connect errors, device verdicts and missing replies are then sorted into
     * the four attempt kinds.
     */
    private suspend fun sendModifyPasswordOnce(
        deviceId: String,
        oldPassword: String,
        newPassword: String,
    ): PasswordCommandAttempt {
        return when (
            val sessionResult = sessionManager.runConfigSession(
                logger = logger,
                logTag = logTag,
                operation = "password.change",
                deviceId = deviceId,
                password = oldPassword,
            ) {
                modifyPasswordLogged(
                    sessionManager = sessionManager,
                    logger = logger,
                    logTag = logTag,
                    operation = "password.change.modifyPwd",
                    targetDeviceId = deviceId,
                    request = PpcsModifyPasswordRequest(
                        oldPassword = oldPassword,
                        newPassword = newPassword,
                    ),
                    logDetail = "oldPwd=<redacted> newPwd=<redacted>",
                )
            }
        ) {
            is PpcsConfigSessionResult.ConnectFailed -> {
                PasswordCommandAttempt.ConnectFailed(sessionResult.state)
            }

            is PpcsConfigSessionResult.Success -> {
                when (val command = sessionResult.value) {
                    is PpcsTypedCommandResult.Success -> {
                        // The device result code is mapped as follows: -1 gives the wrong-password
                        // message, 0 means changed, and any other code gives the generic failure.
                        // For example, a reply with result 3 becomes Rejected with
                        // dev_setting_acc_pwd_fail.
                        when (command.value.result) {
                            -1 -> PasswordCommandAttempt.Rejected(
                                UiText.Resource(R.string.dev_setting_acc_pwd_error),
                            )

                            0 -> PasswordCommandAttempt.Changed
                            else -> PasswordCommandAttempt.Rejected(
                                UiText.Resource(R.string.dev_setting_acc_pwd_fail),
                            )
                        }
                    }

                    // No usable reply: the device may or may not have applied the change.
                    PpcsTypedCommandResult.Timeout,
                    PpcsTypedCommandResult.NotConnected,
                    is PpcsTypedCommandResult.DecodeFailed,
                    -> PasswordCommandAttempt.Ambiguous
                }
            }
        }
    }

    private suspend fun finalizeChangedPassword(
        deviceId: String,
        newPassword: String,
        alreadyConnectedWithNewPassword: Boolean,
    ): DevicePasswordChangeResult {
        // Once the device holds the new password, the local save runs in NonCancellable so that
        // cancelling the caller cannot leave the stored password at the old, now invalid value.
        return when (withContext(NonCancellable) { deviceRepository.updateDevicePassword(deviceId, newPassword) }) {
            is AppResult.Error -> {
                // Even when the local save fails, a connection with the new password is still
                // attempted if none exists yet. The result is ChangedLocalSyncFailed whatever that
                // connect returns.
                if (!alreadyConnectedWithNewPassword) {
                    connectFresh(deviceId, newPassword)
                }
                DevicePasswordChangeResult.ChangedLocalSyncFailed
            }

            else -> {
                // The caller has already proved the new password by connecting, so no second
                // connection is made.
                if (alreadyConnectedWithNewPassword) {
                    return DevicePasswordChangeResult.Success
                }
                // A failed reconnect does not undo the change on the device. It is reported as
                // ChangedReconnectPending, not as a failure.
                when (connectFresh(deviceId, newPassword)) {
                    is PpcsSessionConnectResult.Success -> DevicePasswordChangeResult.Success
                    is PpcsSessionConnectResult.Failure -> DevicePasswordChangeResult.ChangedReconnectPending
                }
            }
        }
    }

    /**
     * Warm session reuse is turned off, so each call performs a new connection with exactly the
     * given password. confirmAmbiguousChange relies on this to tell which password the device
     * accepts.
     */
    private suspend fun connectFresh(
        deviceId: String,
        password: String,
    ): PpcsSessionConnectResult {
        return sessionManager.connect(
            PpcsSessionConnectRequest(
                virtualDeviceId = deviceId,
                password = password,
                allowWarmSessionReuse = false,
            ),
        )
    }

    /**
     * Uses the shared config-session mapping, so connect errors read the same as in other
     * configuration writes.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(state)
    }

    /**
     * Internal outcome of one modify-password attempt. Ambiguous means the session opened but no
     * usable reply came back, so the device state is unknown.
     */
    private sealed interface PasswordCommandAttempt {
        data object Changed : PasswordCommandAttempt
        data class Rejected(val message: UiText) : PasswordCommandAttempt
        data class ConnectFailed(val state: PpcsSessionState) : PasswordCommandAttempt
        data object Ambiguous : PasswordCommandAttempt
    }

    private companion object {
        /**
         * This tag is shared by every log line here, including those written by the config-session
         * helpers it is passed to.
         */
        const val logTag: String = "PpcsDevicePasswordRepo"
    }
}
