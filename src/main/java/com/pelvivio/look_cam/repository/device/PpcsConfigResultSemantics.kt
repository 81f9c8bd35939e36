/*
 * Turns PPCS config-session and command outcomes into AppResult values, tagging transport failures
 * with numeric codes so callers can later tell read failures, write failures and reconnect
 * failures apart. The fold helpers attach these codes, and the predicates further down test for
 * the same constants. Tagging and checking must therefore stay in step. A write error can later be
 * re-tagged with markConfigWriteReconnectFailed, which makes
 * shouldExitToDeviceHomeAfterConfigWriteFailure return true.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsConfigSessionConnectPhase
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsConfigSessionResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * Success passes the inner AppResult through unchanged. A connect failure becomes an Error whose
 * code is set only when the phase was FreshRetryAcquire and is null otherwise, so only that phase
 * leads to the exit-home check.
 */
internal fun <T> PpcsConfigSessionResult<AppResult<T>>.toAppResult(
    mapConnectFailure: (PpcsSessionState) -> UiText,
): AppResult<T> = when (this) {
    is PpcsConfigSessionResult.Success -> value

    is PpcsConfigSessionResult.ConnectFailed -> AppResult.Error(
        code = if (phase == PpcsConfigSessionConnectPhase.FreshRetryAcquire) {
            CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE
        } else {
            null
        },
        message = mapConnectFailure(state),
    )
}

/**
 * Only these three session states get specific messages; every other state falls back to the
 * generic operation-failed text.
 */
internal fun defaultConfigConnectFailureMessage(state: PpcsSessionState): UiText = when (state) {
    PpcsSessionState.PasswordError -> UiText.Resource(R.string.live_view_error_password)
    PpcsSessionState.InvalidId -> UiText.Resource(R.string.live_view_error_invalid_device)
    PpcsSessionState.Offline -> UiText.Resource(R.string.device_status_offline)
    else -> UiText.Resource(R.string.global_operation_failed)
}

/**
 * Compares against expectedCode, which is 0 by default. The fallback handed to preferredCode is
 * Int.MIN_VALUE, so the fallback matches the default expectation never.
 */
internal fun PpcsStateResultResponse.isSuccess(expectedCode: Int = 0): Boolean =
    preferredCode(default = Int.MIN_VALUE) == expectedCode

internal inline fun <R> PpcsCommandResult.foldConfigResult(
    errorMessage: UiText,
    onSuccess: (PpcsCommandResponse) -> AppResult<R>,
): AppResult<R> = when (this) {
    is PpcsCommandResult.Success -> onSuccess(response)
    // Both transport outcomes share the read code 48103, so isConfigReadTransportFailure
    // recognises either of them.
    PpcsCommandResult.NotConnected,
    PpcsCommandResult.Timeout,
    -> AppResult.Error(CONFIG_READ_TRANSPORT_FAILURE_CODE, errorMessage)
}

internal inline fun <T, R> PpcsTypedCommandResult<T>.foldConfigResult(
    errorMessage: UiText,
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> AppResult<R>,
): AppResult<R> = when (this) {
    is PpcsTypedCommandResult.Success -> onSuccess(this)
    // Transport outcomes get the read code, while DecodeFailed gets no code, so a decode failure
    // counts as neither kind of transport failure.
    PpcsTypedCommandResult.NotConnected,
    PpcsTypedCommandResult.Timeout,
    -> AppResult.Error(CONFIG_READ_TRANSPORT_FAILURE_CODE, errorMessage)
    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = errorMessage)
}

/**
 * 配置写入专用：成功才执行 [onSuccess]；协议错误码等非 transport 成功路径由调用方另行判定。
 */
internal inline fun <R> PpcsCommandResult.foldConfigWriteResult(
    errorMessage: UiText,
    onSuccess: (PpcsCommandResponse) -> AppResult<R>,
): AppResult<R> = when (this) {
    is PpcsCommandResult.Success -> onSuccess(response)
    // Tags transport outcomes with the write code 48101, keeping a lost connection apart from
    // protocol rejections that the caller detects inside onSuccess.
    PpcsCommandResult.NotConnected,
    PpcsCommandResult.Timeout,
    -> AppResult.Error(CONFIG_WRITE_TRANSPORT_FAILURE_CODE, errorMessage)
}

internal inline fun <T, R> PpcsTypedCommandResult<T>.foldConfigWriteResult(
    errorMessage: UiText,
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> AppResult<R>,
): AppResult<R> = when (this) {
    is PpcsTypedCommandResult.Success -> onSuccess(this)
    // As in the untyped write fold, DecodeFailed below carries no code and is not a write
    // transport failure.
    PpcsTypedCommandResult.NotConnected,
    PpcsTypedCommandResult.Timeout,
    -> AppResult.Error(CONFIG_WRITE_TRANSPORT_FAILURE_CODE, errorMessage)
    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = errorMessage)
}

internal fun AppResult<*>.isConfigWriteTransportFailure(): Boolean =
    this is AppResult.Error && code == CONFIG_WRITE_TRANSPORT_FAILURE_CODE

internal fun AppResult<*>.isConfigReadTransportFailure(): Boolean =
    this is AppResult.Error && code == CONFIG_READ_TRANSPORT_FAILURE_CODE

internal fun AppResult<*>.shouldExitToDeviceHomeAfterConfigWriteFailure(): Boolean =
    this is AppResult.Error && code == CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE

/**
 * Success is returned as is. Any Error keeps its message, but its code is replaced, for example
 * 48101 becomes 48102.
 */
internal fun <T> AppResult<T>.markConfigWriteReconnectFailed(): AppResult<T> = when (this) {
    is AppResult.Success -> this
    is AppResult.Error -> copy(code = CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE)
}

/**
 * The three codes must stay distinct, because each predicate above compares against exactly one of
 * them.
 */
internal const val CONFIG_WRITE_TRANSPORT_FAILURE_CODE = 48101
internal const val CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE = 48102
internal const val CONFIG_READ_TRANSPORT_FAILURE_CODE = 48103
