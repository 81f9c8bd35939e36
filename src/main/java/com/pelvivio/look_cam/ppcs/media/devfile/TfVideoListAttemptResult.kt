/*
 * Pairs one video list page result with a fresh-retry flag and an optional failure reason.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

internal data class TfVideoListAttemptResult(
    val result: DeviceFileOpResult<TfVideoListPageEntity>,
    val shouldRetryFresh: Boolean,
    val failureReason: DevFileCommandFailureReason? = null,
)
