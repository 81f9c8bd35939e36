package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.sync.withLock

/**
 * Releases the active loader of [claim] before it started. The claim's pending loader is handed
 * back to the slot when it is still wanted and current; otherwise it completes with a stale result.
 */
internal suspend fun DeviceStatusStoreImpl.abandonLoaderClaimBeforeStart(
    claim: DeviceStatusStoreImpl.StoreLoaderClaim,
) {
    lock.withLock {
        val slot = slots[claim.deviceId]
        // Identity check: a slot that already moved to another loader is left untouched.
        if (slot != null && slot.activeLoader === claim.activeLoader) {
            slot.activeLoader = null
            updateCheckingDeviceIdsLocked()
            if (!closed.get() && claim.pendingLoader.demandCount > 0 &&
                isCurrentLocked(claim.pendingLoader.generation) &&
                (slot.pendingLoader == null || slot.pendingLoader === claim.pendingLoader)
            ) {
                // Handed back only when still demanded, current, and not displaced by a different
                // pending loader.
                slot.pendingLoader = claim.pendingLoader
                claim.pendingLoader.claimable.complete(Unit)
            } else {
                claim.pendingLoader.claimable.complete(Unit)
                // Waiters get a stale result instead of hanging.
                claim.pendingLoader.deferred.complete(staleResult())
                val pendingLoader = slot.pendingLoader
                if (pendingLoader != null) {
                    // A different pending loader becomes claimable if still viable; otherwise it
                    // is abandoned.
                    if (!closed.get() && pendingLoader.demandCount > 0 &&
                        isCurrentLocked(pendingLoader.generation)
                    ) {
                        pendingLoader.claimable.complete(Unit)
                    } else {
                        abandonPendingLocked(slot)
                    }
                }
            }
        }
    }
    // Completed outside the lock on every path, so awaitCompletion always returns.
    claim.activeLoader.completion.complete(Unit)
}
