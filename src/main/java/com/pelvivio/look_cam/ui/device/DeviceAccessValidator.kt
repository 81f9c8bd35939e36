/*
 * Decides whether a device may be previewed, used as a list filter, refreshed or edited, by
 * loading its detail from the repository and, on most paths, its status, then mapping the outcome
 * to a validation result that carries a user-facing message. Each public method loads the device
 * detail first, and a failed load returns at once. The filter methods skip this for a null or
 * blank id and return AllDevices. Status comes from one of three places: the caller's displayed
 * value (preview), checkDeviceStatusWithSource through loadStatus, or a time-limited
 * refreshDeviceStatusWithSource (online retry). A status result whose isPublishable flag is false
 * is reported as a refresh failure, and messageForStatus turns any status that is not ready into
 * text, naming the device when it is offline.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The clock, retry timeout and logger are constructor parameters with defaults, so tests can fix
 * the time and shorten the timeout without touching the repository or checker.
 */
class DeviceAccessValidator(
    private val deviceRepository: DeviceRepository,
    private val ppcsAccessChecker: PpcsAccessChecker,
    private val nowProvider: () -> Long = System::currentTimeMillis,
    private val onlineRetryTimeoutMs: Long = ONLINE_RETRY_TIMEOUT_MS,
    private val logger: Logger = NoOpDeviceAccessValidatorLogger,
) {
    /**
     * Makes no status call of its own. A displayed status is used when it blocks preview, or when
     * DeviceStatusFreshness judges currentStatusUpdatedAtMs fresh against nowProvider. Otherwise
     * null is passed on and the password check alone decides. The device id is used as given, not
     * trimmed.
     */
    suspend fun validateForPreview(
        deviceId: String,
        currentStatus: DeviceStatus?,
        currentStatusUpdatedAtMs: Long = 0L,
    ): DeviceAccessValidation {
        return when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> {
                // A displayed blocking status applies regardless of its age.
                if (currentStatus != null && shouldBlockPreviewFromDisplayedStatus(currentStatus)) {
                    toPreviewValidation(detailResult.data, currentStatus)
                } else {
                    // A displayed Online status that is not fresh becomes null here, so the result
                    // is Ready or DefaultPassword without a status attached.
                    toPreviewValidation(
                        detailResult.data,
                        currentStatus.takeIf { isCurrentStatusFresh(currentStatusUpdatedAtMs) },
                    )
                }
            }
            is AppResult.Error -> DeviceAccessValidation.Invalid(detailResult.message)
        }
    }

    /**
     * Checks only that the detail loads, with no status call. For example, "  " trims to "" and
     * yields AllDevices with no repository access.
     */
    suspend fun validateForLocalFilter(deviceId: String?): DeviceFilterAccessValidation {
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) {
            return DeviceFilterAccessValidation.AllDevices
        }
        return when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> DeviceFilterAccessValidation.Accessible(detailResult.data)
            is AppResult.Error -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detailResult.message,
            )
        }
    }

    /**
     * Accessible only when the checked status is exactly Online. Any other status, a failed check
     * or an unpublishable result gives Inaccessible for the trimmed id.
     */
    suspend fun validateForOnlineFilter(deviceId: String?): DeviceFilterAccessValidation {
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) {
            return DeviceFilterAccessValidation.AllDevices
        }
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detailResult.message,
            )
        }
        // loadStatus has already turned an unpublishable result into an Error, so only publishable
        // statuses reach the Success branch.
        return when (val statusResult = loadStatus(normalizedDeviceId)) {
            is AppResult.Success -> {
                val status = statusResult.data
                if (status == DeviceStatus.Online) {
                    DeviceFilterAccessValidation.Accessible(detail)
                } else {
                    DeviceFilterAccessValidation.Inaccessible(normalizedDeviceId, messageForStatus(detail, status))
                }
            }
            is AppResult.Error -> DeviceFilterAccessValidation.Inaccessible(normalizedDeviceId, statusResult.message)
        }
    }

    /**
     * Forces a status refresh instead of a plain check, and caps it at onlineRetryTimeoutMs so a
     * stalled connection cannot hold the caller indefinitely.
     */
    suspend fun validateForOnlineRetry(
        deviceId: String?,
    ): DeviceFilterAccessValidation {
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) {
            return DeviceFilterAccessValidation.AllDevices
        }
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detailResult.message,
            )
        }
        // withTimeoutOrNull cancels the refresh when the limit passes and yields null. That is the
        // only case the null branch below handles.
        val statusResult = withTimeoutOrNull(onlineRetryTimeoutMs) {
            deviceRepository.refreshDeviceStatusWithSource(detail.deviceId)
        }
        // A timeout is logged and shown as a generic refresh failure, the same message used for an
        // unpublishable result.
        if (statusResult == null) {
            logger.w(TAG, "onlineRetry.timeout device=$normalizedDeviceId timeoutMs=$onlineRetryTimeoutMs")
            return DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = UiText.Resource(R.string.global_refresh_failed),
            )
        }
        return when (statusResult) {
            is AppResult.Success -> {
                val status = statusResult.data.snapshot.toAccessValidationStatus()
                // Publishability is checked before the status value, so a snapshot that maps to
                // Online but is not publishable still fails.
                if (!statusResult.data.isPublishable) {
                    DeviceFilterAccessValidation.Inaccessible(
                        deviceId = normalizedDeviceId,
                        message = UiText.Resource(R.string.global_refresh_failed),
                    )
                } else if (status == DeviceStatus.Online) {
                    DeviceFilterAccessValidation.Accessible(detail)
                } else {
                    DeviceFilterAccessValidation.Inaccessible(normalizedDeviceId, messageForStatus(detail, status))
                }
            }
            is AppResult.Error -> DeviceFilterAccessValidation.Inaccessible(normalizedDeviceId, statusResult.message)
        }
    }

    /**
     * Unlike preview, the status is always checked live. PasswordError gets its own variant so the
     * caller can prompt for credentials, and other non-Online statuses become Invalid with the
     * status attached.
     */
    suspend fun validateForRefresh(deviceId: String): DeviceAccessValidation {
        val normalizedDeviceId = deviceId.trim()
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceAccessValidation.Invalid(detailResult.message)
        }

        // The status is checked with the id from the loaded detail, not the trimmed input.
        return when (val statusResult = loadStatus(detail.deviceId)) {
            is AppResult.Success -> when (statusResult.data) {
                DeviceStatus.PasswordError -> DeviceAccessValidation.PasswordError(
                    detail = detail,
                    status = statusResult.data,
                )

                DeviceStatus.Online -> DeviceAccessValidation.Ready(
                    detail = detail,
                    status = statusResult.data,
                )

                else -> DeviceAccessValidation.Invalid(
                    message = messageForStatus(detail, statusResult.data),
                    status = statusResult.data,
                )
            }
            is AppResult.Error -> DeviceAccessValidation.Invalid(statusResult.message)
        }
    }

    /**
     * Same flow as validateForRefresh, except that PasswordError also counts as Ready here, with
     * the status kept on the result so the caller can still tell the two apart.
     */
    suspend fun validateForOnlineRefresh(
        deviceId: String,
    ): DeviceAccessValidation {
        val normalizedDeviceId = deviceId.trim()
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceAccessValidation.Invalid(detailResult.message)
        }

        return when (val statusResult = loadStatus(detail.deviceId)) {
            is AppResult.Success -> {
                when (statusResult.data) {
                    DeviceStatus.Online, DeviceStatus.PasswordError -> {
                        DeviceAccessValidation.Ready(
                            detail = detail,
                            status = statusResult.data,
                        )
                    }

                    else -> DeviceAccessValidation.Invalid(
                        message = messageForStatus(detail, statusResult.data),
                        status = statusResult.data,
                    )
                }
            }
            is AppResult.Error -> DeviceAccessValidation.Invalid(statusResult.message)
        }
    }

    /**
     * Editing needs only a loadable detail. Status is never consulted, so offline or
     * password-error devices can still be edited.
     */
    suspend fun validateForEdit(deviceId: String): DeviceEditAccessValidation {
        val normalizedDeviceId = deviceId.trim()
        return when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> DeviceEditAccessValidation.Allowed(detailResult.data)
            is AppResult.Error -> DeviceEditAccessValidation.Blocked(detailResult.message)
        }
    }

    /**
     * The when has no else branch, so a new DeviceStatus value will not compile until it is given
     * a message here.
     */
    private fun messageForStatus(detail: DeviceDetail, status: DeviceStatus): UiText {
        return when (status) {
            DeviceStatus.PasswordError -> UiText.Resource(R.string.devlist_action_pwd_error)
            DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
            DeviceStatus.Offline -> detail.namedOfflineMessage()
            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_connect_tip)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
        }
    }

    /**
     * A blank alias falls back to the device id as the format argument. For example, alias ""
     * gives the named offline text with deviceId in it.
     */
    private fun DeviceDetail.namedOfflineMessage(): UiText {
        return UiText.Resource(
            R.string.device_offline_tip_named,
            listOf(alias.ifBlank { deviceId }),
        )
    }

    /**
     * Reduces checkDeviceStatusWithSource to a plain status. An unpublishable result becomes an
     * Error with the refresh-failed text, and repository errors pass through unchanged.
     */
    private suspend fun loadStatus(deviceId: String): AppResult<DeviceStatus> {
        return when (val statusResult = deviceRepository.checkDeviceStatusWithSource(deviceId)) {
            is AppResult.Success -> if (statusResult.data.isPublishable) {
                AppResult.Success(statusResult.data.snapshot.toAccessValidationStatus())
            } else {
                AppResult.Error(message = UiText.Resource(R.string.global_refresh_failed))
            }
            is AppResult.Error -> statusResult
        }
    }

    /**
     * Reads nowProvider at each call, so freshness is judged at validation time, not when the
     * status was displayed.
     */
    private fun isCurrentStatusFresh(currentStatusUpdatedAtMs: Long): Boolean {
        return DeviceStatusFreshness.isFresh(
            currentStatusUpdatedAtMs,
            nowProvider(),
        )
    }

    /**
     * Every status except Online blocks, so only an Online display is subject to the freshness
     * check in validateForPreview.
     */
    private fun shouldBlockPreviewFromDisplayedStatus(status: DeviceStatus): Boolean {
        return when (status) {
            DeviceStatus.PasswordError,
            DeviceStatus.Offline,
            DeviceStatus.Connecting,
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            -> true

            DeviceStatus.Online -> false
        }
    }

    /**
     * Uses the same password rule for a null status and for Online. Every other status becomes
     * PasswordError or Invalid.
     */
    private fun toPreviewValidation(
        detail: DeviceDetail,
        status: DeviceStatus?,
    ): DeviceAccessValidation {
        // A null status means nothing current is known, so the result carries no status.
        // Surrounding whitespace is ignored: a password that equals DEFAULT_PASSWORD after trim()
        // triggers DefaultPassword unless suppressDefaultPasswordPrompt is set.
        if (status == null) {
            return if (detail.password.trim() == DEFAULT_PASSWORD && !detail.suppressDefaultPasswordPrompt) {
                DeviceAccessValidation.DefaultPassword(detail)
            } else {
                DeviceAccessValidation.Ready(detail)
            }
        }
        return when (status) {
            DeviceStatus.PasswordError -> DeviceAccessValidation.PasswordError(detail, status)
            // An Online device still using the default password gets the prompt first, with the
            // status attached so the caller knows it is reachable.
            DeviceStatus.Online -> if (detail.password.trim() == DEFAULT_PASSWORD && !detail.suppressDefaultPasswordPrompt) {
                DeviceAccessValidation.DefaultPassword(detail, status)
            } else {
                DeviceAccessValidation.Ready(detail, status)
            }
            // Connecting blocks preview like the failure statuses but keeps its own "connecting"
            // message, not a failure tip.
            DeviceStatus.Connecting -> DeviceAccessValidation.Invalid(messageForStatus(detail, status), status)
            DeviceStatus.Offline,
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            -> DeviceAccessValidation.Invalid(messageForStatus(detail, status), status)
        }
    }

    companion object {
        private const val DEFAULT_PASSWORD = "123456"
        private const val TAG = "DeviceAccessValidator"
        /**
         * Time limit for the forced refresh in validateForOnlineRetry, 30,000 ms (30 s).
         */
        private const val ONLINE_RETRY_TIMEOUT_MS = 30_000L
    }

}
