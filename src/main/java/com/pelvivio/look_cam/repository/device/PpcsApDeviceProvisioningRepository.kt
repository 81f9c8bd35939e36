/*
 * Checks that a device accepts the given password by opening a configuration-purpose session
 * through the session manager and reporting the outcome as an AppResult. connect never keeps the
 * session: on success it closes the lease before returning. Timeouts, failures and unexpected
 * errors all become user-facing error messages, while coroutine cancellation is logged and passed
 * on. cancel hands the trimmed id to disconnectConfigSessionIfIdle.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class PpcsApDeviceProvisioningRepository(
    private val sessionManager: PpcsSessionManager,
    private val logger: Logger,
) : ApDeviceProvisioningRepository {

    override suspend fun connect(deviceId: String, password: String): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        // A blank or whitespace-only id fails here, before any session is requested.
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        // TimeoutCancellationException is a subclass of CancellationException, so its catch must
        // come first; otherwise a timeout would be rethrown as a cancellation instead of becoming
        // an error result.
        return try {
            logger.i(
                TAG,
                "apProvision.connect.start device=$normalizedDeviceId lanSearch=63",
            )
            when (
                val acquired =
                    withTimeout(AP_CONNECT_TIMEOUT_MS) {
                        sessionManager.acquireSession(
                            request =
                            PpcsSessionConnectRequest(
                                virtualDeviceId = normalizedDeviceId,
                                password = password,
                                lanSearch = AP_LAN_SEARCH,
                            ),
                            purpose = PpcsSessionPurpose.Config,
                        )
                    }
            ) {
                is PpcsSessionAcquireResult.Failure -> {
                    logger.w(
                        TAG,
                        "apProvision.connect.failed device=$normalizedDeviceId state=${acquired.state}",
                    )
                    // The failure state picks the message through
                    // defaultConfigConnectFailureMessage.
                    AppResult.Error(
                        message =
                        defaultConfigConnectFailureMessage(acquired.state),
                    )
                }
                is PpcsSessionAcquireResult.Success -> {
                    try {
                        logger.i(
                            TAG,
                            "apProvision.connect.complete device=$normalizedDeviceId",
                        )
                        AppResult.Success(Unit)
                    } finally {
                        // Closing in finally releases the lease even if the log call throws, so a
                        // successful check holds no session.
                        acquired.lease.close()
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            logger.w(
                TAG,
                "apProvision.connect.timeout device=$normalizedDeviceId timeoutMs=$AP_CONNECT_TIMEOUT_MS",
            )
            AppResult.Error(message = UiText.Resource(R.string.add_menu_ap_connect_failed))
        } catch (e: CancellationException) {
            logger.i(
                TAG,
                "apProvision.connect.cancelled device=$normalizedDeviceId",
            )
            // Rethrowing lets the cancellation reach the caller; the Throwable catch below would
            // otherwise turn it into an error result.
            throw e
        } catch (t: Throwable) {
            logger.e(
                TAG,
                "apProvision.connect.error device=$normalizedDeviceId",
                t,
            )
            AppResult.Error(message = UiText.Resource(R.string.add_menu_ap_connect_failed))
        }
    }

    override suspend fun cancel(deviceId: String) {
        val normalizedDeviceId = deviceId.trim()
        // Blank ids are ignored quietly, with no log entry.
        if (normalizedDeviceId.isBlank()) return
        logger.i(TAG, "apProvision.connect.cancel device=$normalizedDeviceId")
        disconnectConfigSessionIfIdle(sessionManager, normalizedDeviceId)
    }

    private companion object {
        private const val TAG = "ApProvisionRepo"

        /**
         * 0b00111111 equals 63, the value written as a literal in the connect start log, so both
         * must change together.
         */
        private const val AP_LAN_SEARCH: Byte = 0b00111111

        private const val AP_CONNECT_TIMEOUT_MS: Long = 15_000L
    }
}
