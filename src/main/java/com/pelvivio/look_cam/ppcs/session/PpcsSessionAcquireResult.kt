/*
 * Session acquisition outcome: either a lease, or the resulting state with optional failure
 * detail.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsSessionAcquireResult {
    data class Success(val lease: PpcsSessionLease) : PpcsSessionAcquireResult

    data class Failure(
        val state: PpcsSessionState,
        val detail: PpcsSessionFailureDetail? = null,
    ) : PpcsSessionAcquireResult
}
