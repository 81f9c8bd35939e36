/*
 * Function object that returns the result of calling tryBeginClaim on a scheduled refresh request.
 */
package com.pelvivio.look_cam.repository.device

internal object ImmediateClaimRef : (OrderedDeviceStatusRefreshScheduler.ScheduledRequest) -> Boolean {
    override fun invoke(request: OrderedDeviceStatusRefreshScheduler.ScheduledRequest): Boolean =
        request.tryBeginClaim()
}
