package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsTfVideoListResponse

/**
 * Maps one TF video list command outcome to attempt metadata.
 *
 * **Output:** the page result, whether a fresh session should be retried, and the failure reason if any.
 */
internal fun DevFileCommandOutcome<PpcsTfVideoListResponse>.toAttemptResult(): TfVideoListAttemptResult = TfVideoListAttemptResult(
    result = when (this) {
        is DevFileCommandOutcome.Success -> DeviceFileOpResult.Success(
            TfVideoListPageEntity(
                page = value.page,
                count = value.count,
                allCount = value.allCount,
                result = value.result,
                items = value.items.map { item ->
                    TfVideoFileEntity(
                        name = item.name,
                        patch = item.patch,
                        sizeBytes = item.sizeBytes,
                        timeSeconds = item.timeSeconds
                    )
                }
            )
        )
        is DevFileCommandOutcome.Failure -> DeviceFileOpResult.Failure(reason.toDeviceFileFailureReason())
    },
    shouldRetryFresh = (this as? DevFileCommandOutcome.Failure)?.shouldRetryFreshSession == true,
    failureReason = (this as? DevFileCommandOutcome.Failure)?.reason
)
