package com.pelvivio.look_cam.ppcs.media

/** A media file operation on the live picture. */
enum class MediaAssetOperation {
    Capture,
    StartRecording,
    StopRecording,
}

sealed interface MediaAssetFailureReason {
    /** No decoded picture (or no cached frame) was there to work from. */
    data class NoFrame(val operation: MediaAssetOperation) : MediaAssetFailureReason

    /** Converting, encoding or writing the file failed. */
    data class ProcessingFailed(val operation: MediaAssetOperation) : MediaAssetFailureReason

    data object RecordingNotStarted : MediaAssetFailureReason
}

sealed interface MediaAssetOpResult<out T> {
    data class Success<T>(val value: T) : MediaAssetOpResult<T>
    data class Failure(val reason: MediaAssetFailureReason) : MediaAssetOpResult<Nothing>
}
