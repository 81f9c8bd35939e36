/*
 * Function object that returns the result of calling tryStartRepositoryCheck on a scheduled
 * refresh request.
 */
package com.pelvivio.look_cam.repository.device

internal object TryStartRepositoryCheckRef : (OrderedDeviceStatusRefreshScheduler.ScheduledRequest) -> Boolean {
    override fun invoke(request: OrderedDeviceStatusRefreshScheduler.ScheduledRequest): Boolean =
        request.tryStartRepositoryCheck()
}
