/*
 * Suspends the caller until the given scan job completes.
 */
package com.pelvivio.look_cam.ble

import kotlinx.coroutines.Job

internal class ScanJoiner(
    private val scanJob: Job,
) {
    suspend operator fun invoke() {
        scanJob.join()
    }
}
