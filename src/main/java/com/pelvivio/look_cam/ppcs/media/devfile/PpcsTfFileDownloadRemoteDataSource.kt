package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.io.OutputStream

/**
 * Downloads an SD-card file chunk by chunk on a device-file session: each downloadFile request
 * asks for the bytes from the current position, so a download that starts at an offset resumes a
 * partial file. The session lease is held for the whole download and closed at the end.
 */
class PpcsTfFileDownloadRemoteDataSource(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
) : TfFileDownloadRemoteDataSource {

    private val sessionBootstrap = DeviceFileSessionOpener(sessionManager)

    override suspend fun downloadTfFile(
        virtualDeviceId: String,
        password: String,
        remotePath: String,
        offset: Long,
        totalBytes: Long,
        output: OutputStream,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long) -> Unit
    ): DeviceFileOpResult<Unit> {
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) return DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidDevice)
        val lease = when (val open = sessionBootstrap.connect(deviceId, password)) {
            is DeviceFileSessionOpenResult.Success -> open.lease
            is DeviceFileSessionOpenResult.Failure ->
                return DeviceFileOpResult.Failure(open.reason.toDeviceFileFailureReason())
        }
        try {
            var position = offset.coerceAtLeast(0L)
            while (true) {
                // Polled between chunks; what was written so far stays for a later resume.
                if (isCanceled()) {
                    logger.i(TAG, "TF download canceled: device=$deviceId path=$remotePath at=$position")
                    return DeviceFileOpResult.Failure(DeviceFileFailureReason.CommandFailed)
                }
                val chunk = when (
                    val outcome = sessionManager.downloadFileLogged(
                        logger = logger,
                        tag = TAG,
                        deviceId = deviceId,
                        request = PpcsDownloadFileRequest(path = remotePath, offset = position, length = CHUNK_BYTES),
                        commandName = "TF download",
                    )
                ) {
                    is DevFileCommandOutcome.Success -> outcome.value
                    is DevFileCommandOutcome.Failure ->
                        return DeviceFileOpResult.Failure(outcome.reason.toDeviceFileFailureReason())
                }
                if (chunk.result != 0 || chunk.offset != position) {
                    logger.w(TAG, "TF download refused: device=$deviceId path=$remotePath result=${chunk.result} offset=${chunk.offset} expected=$position")
                    return DeviceFileOpResult.Failure(DeviceFileFailureReason.CommandFailed)
                }
                if (chunk.data.isNotEmpty()) {
                    output.write(chunk.data)
                    position += chunk.data.size
                    onProgress(position)
                }
                // An empty chunk or the file's end finishes; a file that ends short of the size
                // the list reported is not complete.
                if (chunk.data.isEmpty() || position >= chunk.fileSize) {
                    if (totalBytes > 0L && position != totalBytes) {
                        logger.w(TAG, "TF download size mismatch: device=$deviceId path=$remotePath got=$position expected=$totalBytes")
                        return DeviceFileOpResult.Failure(DeviceFileFailureReason.CommandFailed)
                    }
                    return DeviceFileOpResult.Success(Unit)
                }
            }
        } finally {
            runCatching { lease.close() }
        }
    }

    private companion object {
        private const val TAG = "PpcsTfFileDownloadDS"
        // The camera answers at most 64 KiB per request.
        private const val CHUNK_BYTES = 64 * 1024
    }
}
