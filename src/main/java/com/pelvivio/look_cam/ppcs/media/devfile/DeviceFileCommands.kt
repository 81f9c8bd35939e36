/*
 * Wraps three device-file commands sent through the session manager (TF video list, TF file delete
 * and file download) so that each typed command result becomes a DevFileCommandOutcome. Every
 * non-success case is logged once at warning level with the device id. Each wrapper calls the
 * matching extension on PpcsSessionManager and maps the result: Success carries the decoded value,
 * while NotConnected, Timeout and DecodeFailed become a Failure with the matching reason. Only the
 * list wrapper lets the caller decide whether a not-connected failure asks for a fresh session;
 * delete and download always pass false.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDeleteTfFileRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileResponse
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetTfVideoListRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsTfVideoListResponse
import com.pelvivio.look_cam.ppcs.protocol.storage.deleteTfFile
import com.pelvivio.look_cam.ppcs.protocol.storage.downloadFile
import com.pelvivio.look_cam.ppcs.protocol.storage.getTfVideoList
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * The optional detail is appended to every warning through toLogSuffix.
 * shouldRetryFreshWhenNotConnected affects only the NotConnected branch, so a caller that wants a
 * retry on a fresh session after a rejected list must pass true.
 */
internal suspend fun PpcsSessionManager.getTfVideoListLogged(
    logger: Logger,
    tag: String,
    deviceId: String,
    request: PpcsGetTfVideoListRequest,
    detail: String? = null,
    shouldRetryFreshWhenNotConnected: Boolean = false,
): DevFileCommandOutcome<PpcsTfVideoListResponse> {
    // The when is an expression with no else branch, so it must cover every result type; a new
    // PpcsTypedCommandResult variant would stop this from compiling until it is handled here and
    // in the two wrappers below.
    return when (val result = getTfVideoList(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> DevFileCommandOutcome.Success(result.value)
        PpcsTypedCommandResult.NotConnected -> {
            logger.w(tag, "PPCS TF list command rejected: not connected device=$deviceId${toLogSuffix(detail)}")
            DevFileCommandOutcome.Failure(
                reason = DevFileCommandFailureReason.NotConnected,
                shouldRetryFreshSession = shouldRetryFreshWhenNotConnected,
            )
        }
        // The Timeout and DecodeFailed failures leave shouldRetryFreshSession unset, so they take
        // whatever default Failure declares.
        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "PPCS TF list command timeout: device=$deviceId${toLogSuffix(detail)}")
            DevFileCommandOutcome.Failure(
                reason = DevFileCommandFailureReason.Timeout,
            )
        }
        is PpcsTypedCommandResult.DecodeFailed -> {
            // The decoder name and raw summary come from the result itself, and the cause is
            // passed to the logger so its stack trace is kept.
            logger.w(
                tag,
                "PPCS TF list decode failed: device=$deviceId${toLogSuffix(detail)} decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause,
            )
            DevFileCommandOutcome.Failure(
                reason = DevFileCommandFailureReason.DecodeFailed,
            )
        }
    }
}

/**
 * Takes no detail argument and passes detail = null to toLogSuffix, so the messages keep the same
 * shape as the list wrapper's.
 */
internal suspend fun PpcsSessionManager.deleteTfFileLogged(
    logger: Logger,
    tag: String,
    deviceId: String,
    request: PpcsDeleteTfFileRequest,
): DevFileCommandOutcome<PpcsStateResultResponse> {
    return when (val result = deleteTfFile(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> DevFileCommandOutcome.Success(result.value)
        PpcsTypedCommandResult.NotConnected -> {
            logger.w(tag, "PPCS TF delete command rejected: not connected device=$deviceId${toLogSuffix(detail = null)}")
            DevFileCommandOutcome.Failure(
                reason = DevFileCommandFailureReason.NotConnected,
                shouldRetryFreshSession = false,
            )
        }
        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "PPCS TF delete command timeout: device=$deviceId${toLogSuffix(detail = null)}")
            DevFileCommandOutcome.Failure(reason = DevFileCommandFailureReason.Timeout)
        }
        is PpcsTypedCommandResult.DecodeFailed -> {
            logger.w(
                tag,
                "PPCS TF delete decode failed: device=$deviceId${toLogSuffix(detail = null)} decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause,
            )
            DevFileCommandOutcome.Failure(reason = DevFileCommandFailureReason.DecodeFailed)
        }
    }
}

/**
 * commandName is used only to label the log lines; it is separate from result.commandName, which
 * names the decoder that failed.
 */
internal suspend fun PpcsSessionManager.downloadFileLogged(
    logger: Logger,
    tag: String,
    deviceId: String,
    request: PpcsDownloadFileRequest,
    commandName: String,
): DevFileCommandOutcome<PpcsDownloadFileResponse> {
    return when (val result = downloadFile(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> DevFileCommandOutcome.Success(result.value)
        PpcsTypedCommandResult.NotConnected -> {
            logger.w(tag, "PPCS $commandName command rejected: not connected device=$deviceId${toLogSuffix(detail = null)}")
            DevFileCommandOutcome.Failure(
                reason = DevFileCommandFailureReason.NotConnected,
                shouldRetryFreshSession = false,
            )
        }
        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "PPCS $commandName command timeout: device=$deviceId${toLogSuffix(detail = null)}")
            DevFileCommandOutcome.Failure(reason = DevFileCommandFailureReason.Timeout)
        }
        is PpcsTypedCommandResult.DecodeFailed -> {
            // Both names show up on this line, the caller's label after PPCS and the failing
            // decoder after decoder=.
            logger.w(
                tag,
                "PPCS $commandName decode failed: device=$deviceId${toLogSuffix(detail = null)} decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause,
            )
            DevFileCommandOutcome.Failure(reason = DevFileCommandFailureReason.DecodeFailed)
        }
    }
}
