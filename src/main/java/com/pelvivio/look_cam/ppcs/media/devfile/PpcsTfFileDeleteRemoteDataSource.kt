/*
 * Deletes SD-card files for one device with a single delete command. The device id and paths are
 * cleaned first, and nothing is sent when no path is left. A session lease is then opened through
 * DeviceFileSessionOpener, the camera's answer code is mapped to a DeviceFileOpResult, and the
 * lease is closed on every way out once it has been opened.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDeleteTfFileRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/** Deletes SD-card files with one deleteTfFile command on a device-file session. */
class PpcsTfFileDeleteRemoteDataSource(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
) : TfFileDeleteRemoteDataSource {

    private val sessionBootstrap = DeviceFileSessionOpener(sessionManager)

    override suspend fun deleteTfFiles(
        virtualDeviceId: String,
        password: String,
        remotePaths: List<String>
    ): DeviceFileOpResult<Unit> {
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) return DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidDevice)
        // Paths are trimmed, blank ones dropped and duplicates removed, so [" a.mp4", "a.mp4", "
        // "] becomes the one path ["a.mp4"].
        val paths = remotePaths.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // An empty list after cleaning counts as done, and no session is opened.
        if (paths.isEmpty()) return DeviceFileOpResult.Success(Unit)
        // An open failure returns before the try, so there is no lease to close on that path.
        val lease = when (val open = sessionBootstrap.connect(deviceId, password)) {
            is DeviceFileSessionOpenResult.Success -> open.lease
            is DeviceFileSessionOpenResult.Failure ->
                return DeviceFileOpResult.Failure(open.reason.toDeviceFileFailureReason())
        }
        try {
            return when (
                val outcome = sessionManager.deleteTfFileLogged(
                    logger = logger,
                    tag = TAG,
                    deviceId = deviceId,
                    request = PpcsDeleteTfFileRequest(paths = paths),
                )
            ) {
                is DevFileCommandOutcome.Success -> {
                    // The camera answers 0 only when every file was deleted.
                    val code = outcome.value.preferredCode(0)
                    if (code == 0) {
                        DeviceFileOpResult.Success(Unit)
                    } else {
                        logger.w(TAG, "TF delete refused: device=$deviceId count=${paths.size} code=$code")
                        // Any non-zero code, including one where only some files were removed, is
                        // reported as CommandFailed; there is no partial success.
                        DeviceFileOpResult.Failure(DeviceFileFailureReason.CommandFailed)
                    }
                }
                is DevFileCommandOutcome.Failure -> DeviceFileOpResult.Failure(outcome.reason.toDeviceFileFailureReason())
            }
        } finally {
            // runCatching keeps an error from close from replacing the result already being
            // returned, or the exception already leaving the method.
            runCatching { lease.close() }
        }
    }

    private companion object {
        private const val TAG = "PpcsTfFileDeleteDS"
    }
}
