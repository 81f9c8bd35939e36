/*
 * Keeps an in-memory cache of per-device status snapshots and merges concurrent status checks for
 * one device into a single loader run whose result all callers share. Every change to shared state
 * happens under one coroutine Mutex. Each device gets a DeviceSlot with its own generation
 * counter, at most one pending loader waiting to be claimed and at most one active loader. A
 * generation token combines the device, global and network counters, and any result or record
 * whose token is no longer current is dropped as stale. A check moves from prepareStatusCheck to a
 * ticket, then through awaitClaimOpportunity, tryClaim and start, and executeLoader finally
 * publishes the result, completes the shared deferred and wakes any queued follow-up; callers must
 * then call releaseDemand so unwanted pending loaders are abandoned.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * nowProvider stamps every snapshot time, so tests can control freshness. loaderScope runs the
 * loaders and the lock work started from non-suspending methods; its SupervisorJob keeps one
 * failing child from cancelling the others.
 */
internal class DeviceStatusStoreImpl(
    private val logger: Logger,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val loaderScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : DeviceStatusStore {
    // Guards slots, statusCheckObservations, the three generation counters and nextRequestId,
    // which are plain, non-thread-safe fields; loaders themselves always run outside this lock.
    private val lock = Mutex()
    // Checked both before and inside the lock, because close() sets it at once but applies its
    // cleanup later in a launched coroutine.
    private val closed = AtomicBoolean(false)
    private val _snapshots = MutableStateFlow<Map<String, DeviceStatusSnapshot>>(emptyMap())
    override val snapshots: StateFlow<Map<String, DeviceStatusSnapshot>> = _snapshots.asStateFlow()
    private val _checkingDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    override val checkingDeviceIds: StateFlow<Set<String>> = _checkingDeviceIds.asStateFlow()
    // Slots are created on demand by slotForLocked and never removed here, so a device's
    // generation keeps counting across clear calls.
    private val slots = mutableMapOf<String, DeviceSlot>()
    // Device id to the set of open observation ids; a device appears in checkingDeviceIds only
    // while its set is non-empty.
    private val statusCheckObservations = mutableMapOf<String, MutableSet<Long>>()
    private var globalGeneration: Long = 0L
    private var networkGeneration: Long = 0L
    // One counter supplies both observation ids and loader request ids, so the values rise
    // monotonically across both uses.
    private var nextRequestId: Long = 0L

    // A blank id yields a flow that emits a single null. distinctUntilChanged stops updates to
    // other devices from re-emitting the same value here.
    override fun observe(deviceId: String): Flow<DeviceStatusSnapshot?> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return flowOf(null)
        return snapshots
            .map { it[normalizedDeviceId] }
            .distinctUntilChanged()
    }

    // The time is read before taking the lock. An entry that is no longer preview-fresh is removed
    // from the map as a side effect, so observe subscribers also see null for it.
    override suspend fun peek(deviceId: String): DeviceStatusSnapshot? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return null
        val now = nowProvider()
        return lock.withLock {
            val existing = _snapshots.value[normalizedDeviceId] ?: return null
            if (DeviceStatusFreshness.isPreviewFresh(existing.statusUpdatedAtMs, now)) {
                existing
            } else {
                updateSnapshots { current -> current - normalizedDeviceId }
                null
            }
        }
    }

    // Creates the device slot if needed. The returned token can later be passed to record or
    // prepareStatusCheck, which reject it once any of the three counters has moved on.
    override suspend fun captureGeneration(deviceId: String): DeviceStatusGenerationToken? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank() || closed.get()) return null
        return lock.withLock { currentTokenLocked(normalizedDeviceId) }
    }

    override suspend fun record(
        deviceId: String,
        snapshot: DeviceStatusSnapshot,
        expectedGeneration: DeviceStatusGenerationToken?,
    ): Boolean {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank() || closed.get()) return false
        // A non-positive timestamp means "now": a snapshot with statusUpdatedAtMs 0 is stored with
        // the current nowProvider() value.
        val updated = snapshot.copy(statusUpdatedAtMs = snapshot.statusUpdatedAtMs.takeIf { it > 0L } ?: nowProvider())
        return lock.withLock {
            // A null token is always accepted. A token whose deviceId is null skips the
            // device-name check but still has to match all current generations. A token for
            // another device is rejected.
            val generationMatches = !closed.get() &&
                (expectedGeneration == null || expectedGeneration.deviceId == null || expectedGeneration.deviceId == normalizedDeviceId) &&
                (expectedGeneration == null || isCurrentLocked(expectedGeneration))
            // true means the write was accepted, even when shouldReplaceSnapshot keeps the
            // existing snapshot unchanged.
            if (generationMatches) {
                updateSnapshots { current ->
                    val existing = current[normalizedDeviceId]
                    if (shouldReplaceSnapshot(existing, updated)) current + (normalizedDeviceId to updated) else current
                }
                true
            } else {
                logger.w(TAG, "status.record.dropStale device=$normalizedDeviceId")
                false
            }
        }
    }

    // Bumping the device generation invalidates every token captured earlier for this device. A
    // running loader is not cancelled, but executeLoader will drop its result, and a queued
    // pending loader is failed right away with the stale error.
    override suspend fun clear(deviceId: String) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        lock.withLock {
            val slot = slotForLocked(normalizedDeviceId)
            slot.deviceGeneration += 1L
            abandonPendingLocked(slot)
            statusCheckObservations.remove(normalizedDeviceId)
            updateCheckingDeviceIdsLocked()
            updateSnapshots { current -> current - normalizedDeviceId }
            logger.d(TAG, "status.clear device=$normalizedDeviceId generation=${slot.deviceGeneration}")
        }
    }

    // One global bump invalidates the tokens of every device at once. The slots and their device
    // generations stay in place.
    override suspend fun clearAll() {
        lock.withLock {
            globalGeneration += 1L
            slots.values.forEach(::abandonPendingLocked)
            statusCheckObservations.clear()
            updateCheckingDeviceIdsLocked()
            updateSnapshots { emptyMap() }
            logger.d(TAG, "status.clearAll generation=$globalGeneration")
        }
    }

    // Unlike clearAll, cached snapshots survive, so non-forced checks can still be served from the
    // cache. Every in-flight or queued check started before this call ends as stale.
    override suspend fun advanceNetworkGeneration() {
        lock.withLock {
            networkGeneration += 1L
            slots.values.forEach(::abandonPendingLocked)
            statusCheckObservations.clear()
            updateCheckingDeviceIdsLocked()
            logger.i(TAG, "status.networkGeneration.advance generation=$networkGeneration")
        }
    }

    override suspend fun beginStatusCheckObservation(deviceId: String): Long? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank() || closed.get()) return null
        return lock.withLock {
            // Re-checked under the lock because close may have run while this call waited; the
            // return leaves the inline withLock and releases the lock.
            if (closed.get()) return null
            // The caller has to pass this id to endStatusCheckObservation, or the device keeps
            // counting as observed.
            val observationId = ++nextRequestId
            statusCheckObservations
                .getOrPut(normalizedDeviceId) { mutableSetOf() }
                .add(observationId)
            updateCheckingDeviceIdsLocked()
            observationId
        }
    }

    override suspend fun endStatusCheckObservation(deviceId: String, observationId: Long) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        lock.withLock {
            statusCheckObservations[normalizedDeviceId]?.remove(observationId)
            // Dropping empty sets keeps the map's keys equal to the set of devices that are really
            // being watched.
            if (statusCheckObservations[normalizedDeviceId].isNullOrEmpty()) {
                statusCheckObservations.remove(normalizedDeviceId)
            }
            updateCheckingDeviceIdsLocked()
        }
    }

    override suspend fun runStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        expectedGeneration: DeviceStatusGenerationToken?,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ): AppResult<DeviceStatusCheckResult> {
        val ticket = prepareStatusCheck(deviceId, forceRefresh, expectedGeneration, loader)
        // The result always comes from the shared deferred, whether this caller ran the loader,
        // joined another run or got an immediate ticket.
        return try {
            if (ticket.hasClaimOpportunity) {
                // Each turn waits until the pending loader can be claimed. If another caller wins
                // tryClaim, this one gets null and loops, then waits on that caller's active
                // loader through awaitPendingClaimOpportunity.
                while (ticket.awaitClaimOpportunity()) {
                    val claim = ticket.tryClaim()
                    if (claim != null && claim.start()) {
                        claim.awaitCompletion()
                        break
                    }
                    if (!ticket.hasClaimOpportunity) break
                }
            }
            ticket.awaitResult()
        } finally {
            // Runs on success, on error and on cancellation alike, so this caller's demand is
            // always given back.
            ticket.releaseDemand()
        }
    }

    override suspend fun prepareStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        expectedGeneration: DeviceStatusGenerationToken?,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ): DeviceStatusLoadTicket {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            // A blank id skips caching and dedup altogether: the loader runs inline on the caller
            // and its result is wrapped in a ticket.
            return ImmediateTicket(normalizedDeviceId, normalizeSafely(loader))
        }
        if (closed.get()) return ImmediateTicket(normalizedDeviceId, closedResult())
        // Resolves the token to use. An explicit token must equal the current one, so a token
        // captured before a clear or a network change fails here with the stale error.
        val token = lock.withLock {
            val current = currentTokenLocked(normalizedDeviceId)
            when {
                closed.get() -> null
                expectedGeneration != null && expectedGeneration != current -> null
                else -> expectedGeneration ?: current
            }
        }
        if (token == null) return ImmediateTicket(normalizedDeviceId, staleResult())
        // The lock was released after the token was resolved, so closed and currency are checked
        // again before touching the slot.
        return lock.withLock {
            if (closed.get()) return@withLock ImmediateTicket(normalizedDeviceId, closedResult())
            if (!isCurrentLocked(token)) return@withLock ImmediateTicket(normalizedDeviceId, staleResult())
            val slot = slotForLocked(normalizedDeviceId)
            val activeLoader = slot.activeLoader
            if (activeLoader != null) {
                // A claimed loader that has not started yet can still take over a forced refresh.
                val reserved = activeLoader.generation == token && synchronized(activeLoader) {
                    if (!activeLoader.started) {
                        if (forceRefresh && !activeLoader.forceRefresh) {
                            activeLoader.forceRefresh = true
                            activeLoader.load = loader
                            activeLoader.pendingLoader.forceRefresh = true
                            activeLoader.pendingLoader.load = loader
                        }
                        activeLoader.pendingLoader.demandCount += 1
                        true
                    } else {
                        false
                    }
                }
                if (reserved) {
                    logger.d(TAG, "statusCheck.awaitReserved device=$normalizedDeviceId forceRefresh=$forceRefresh requestId=${activeLoader.requestId}")
                    StoreTicket(normalizedDeviceId, activeLoader.deferred, activeLoader.pendingLoader)
                } else if (activeLoader.generation == token && (!forceRefresh || activeLoader.forceRefresh)) {
                    logger.d(TAG, "statusCheck.awaitInFlight device=$normalizedDeviceId forceRefresh=$forceRefresh requestId=${activeLoader.requestId}")
                    activeLoader.pendingLoader.demandCount += 1
                    StoreTicket(normalizedDeviceId, activeLoader.deferred, activeLoader.pendingLoader)
                } else {
                    // A forced request behind a non-forced run, or any request after the
                    // generation changed, is queued as a follow-up. It is not claimable yet;
                    // executeLoader or completeFailedLoader opens it when the active run ends.
                    pendingTicketLocked(normalizedDeviceId, slot, token, forceRefresh, loader, false)
                }
            } else {
                val pendingLoader = slot.pendingLoader
                if (pendingLoader != null) {
                    // A waiting pending loader of the same generation is shared, and a forced
                    // request upgrades it. A pending loader from an older generation is failed as
                    // stale and replaced.
                    if (pendingLoader.generation == token) {
                        if (forceRefresh && !pendingLoader.forceRefresh) {
                            pendingLoader.forceRefresh = true
                            pendingLoader.load = loader
                        }
                        pendingLoader.demandCount += 1
                        return@withLock StoreTicket(normalizedDeviceId, pendingLoader.deferred, pendingLoader)
                    }
                    abandonPendingLocked(slot)
                }

                // The cache is used only for non-forced checks, with a fresh snapshot whose status
                // is not Offline. A cached Offline snapshot always leads to a real check, and a
                // cache hit carries no demand to release.
                if (!forceRefresh) {
                    val cached = _snapshots.value[normalizedDeviceId]
                    if (
                        cached != null &&
                        DeviceStatusFreshness.isFresh(cached.statusUpdatedAtMs, nowProvider()) &&
                        cached.toAccessValidationStatus() != DeviceStatus.Offline
                    ) {
                        logger.d(TAG, "statusCheck.cacheHit device=$normalizedDeviceId forceRefresh=false status=${cached.resolvedStatus}")
                        return@withLock ImmediateTicket(
                            normalizedDeviceId,
                            AppResult.Success(
                                DeviceStatusCheckResult(
                                    snapshot = cached,
                                    source = DeviceStatusCheckSource.Cache,
                                ),
                            ),
                        )
                    }
                }

                // With no active loader, the new or reused pending loader can be claimed at once.
                pendingTicketLocked(normalizedDeviceId, slot, token, forceRefresh, loader, true)
            }
        }
    }

    override fun close() {
        // compareAndSet makes the teardown run only once, even if close is called again or from
        // several threads.
        if (!closed.compareAndSet(false, true)) return
        // Starting undispatched runs the coroutine right away up to the first suspension on the
        // lock, so close itself never suspends. Running loaders are not cancelled; their results
        // are dropped because closed is set.
        loaderScope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                globalGeneration += 1L
                slots.values.forEach(::abandonPendingLocked)
                statusCheckObservations.clear()
                updateCheckingDeviceIdsLocked()
                updateSnapshots { emptyMap() }
                val generation = globalGeneration
                val loaderCount = slots.values.count { it.activeLoader != null }
                logger.i(TAG, "status.close generation=$generation active=$loaderCount")
            }
        }
    }

    private fun pendingTicketLocked(
        deviceId: String,
        slot: DeviceSlot,
        generation: DeviceStatusGenerationToken,
        forceRefresh: Boolean,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
        claimableNow: Boolean,
    ): DeviceStatusLoadTicket {
        val existing = slot.pendingLoader
        // A pending loader of the same generation is reused. Otherwise a new one takes a fresh
        // request id and takes the slot's pending place.
        val pending = if (existing != null && existing.generation == generation) {
            existing
        } else {
            PendingLoader(
                requestId = ++nextRequestId,
                forceRefresh = forceRefresh,
                generation = generation,
                deferred = CompletableDeferred(),
                load = loader,
            ).also { slot.pendingLoader = it }
        }
        // Forcing only upgrades: a non-forced request never downgrades a pending loader that is
        // already forced.
        if (forceRefresh && !pending.forceRefresh) {
            pending.forceRefresh = true
            pending.load = loader
        }
        pending.demandCount += 1
        // demandCount counts the tickets that still want this result. Completing claimable wakes
        // every ticket blocked in awaitClaimOpportunity.
        if (claimableNow) pending.claimable.complete(Unit)
        logger.d(TAG, "statusCheck.ticket device=$deviceId forceRefresh=${pending.forceRefresh} requestId=${pending.requestId} claimable=$claimableNow demand=${pending.demandCount}")
        return StoreTicket(deviceId, pending.deferred, pending)
    }

    private suspend fun tryClaimPending(
        deviceId: String,
        pending: PendingLoader,
    ): DeviceStatusLoaderClaim? {
        val claimed = lock.withLock {
            val slot = slots[deviceId] ?: return@withLock null
            // Only one caller can win. The winner sets slot.pendingLoader to null, so a later
            // attempt fails the identity check and returns null.
            if (
                closed.get() ||
                slot.pendingLoader !== pending ||
                slot.activeLoader != null ||
                pending.demandCount <= 0 ||
                !isCurrentLocked(pending.generation)
            ) {
                return@withLock null
            }
            // The active loader keeps a reference to its pending loader. Callers that join later
            // add to that loader's demandCount, and abandonBeforeStart can put it back in the
            // slot.
            ActiveLoader(
                requestId = pending.requestId,
                forceRefresh = pending.forceRefresh,
                generation = pending.generation,
                deferred = pending.deferred,
                load = pending.load,
                pendingLoader = pending,
            ).also {
                // The claim starts out Reserved: nothing runs until start(), and until then a
                // forced request may still replace load.
                slot.pendingLoader = null
                slot.activeLoader = it
                updateCheckingDeviceIdsLocked()
            }
        } ?: return null
        logger.d(TAG, "statusCheck.claim device=$deviceId forceRefresh=${claimed.forceRefresh} requestId=${claimed.requestId}")
        return StoreLoaderClaim(deviceId, pending, claimed)
    }

    private fun startClaimedLoader(
        deviceId: String,
        activeLoader: ActiveLoader,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ) {
        // Running on loaderScope keeps the loader going if the claiming caller is cancelled.
        // Exceptions from the loader itself are already turned into errors by normalizeSafely, so
        // the catch handles failures while finishing up.
        loaderScope.launch {
            try {
                executeLoader(deviceId, activeLoader, loader)
            } catch (throwable: Exception) {
                completeFailedLoader(deviceId, activeLoader, throwable)
                logger.e(TAG, "statusCheck.loader.failed device=$deviceId requestId=${activeLoader.requestId} forceRefresh=${activeLoader.forceRefresh} stage=finalize", throwable)
            } finally {
                // Always completed, so callers waiting on AwaitActive wake up and look at the slot
                // again.
                activeLoader.completion.complete(Unit)
            }
        }
    }

    private suspend fun completeFailedLoader(
        deviceId: String,
        activeLoader: ActiveLoader,
        throwable: Throwable,
    ): Boolean {
        // NonCancellable lets the slot cleanup and the completion of the deferred finish even when
        // the coroutine is being cancelled.
        return withContext(NonCancellable) {
            val error = loaderErrorResult(throwable)
            lock.withLock {
                // The slot is cleared only if its active loader is still this request. A queued
                // follow-up is then either opened for claiming or abandoned when it is stale,
                // closed or no longer wanted.
                slots[deviceId]?.let { slot ->
                    if (slot.activeLoader?.requestId == activeLoader.requestId) {
                        slot.activeLoader = null
                        updateCheckingDeviceIdsLocked()
                        slot.pendingLoader?.let { pending ->
                            if (closed.get() || !isCurrentLocked(pending.generation) || pending.demandCount <= 0) {
                                abandonPendingLocked(slot)
                            } else {
                                pending.claimable.complete(Unit)
                            }
                        }
                    }
                }
            }
            // Completed outside the lock. CompletableDeferred.complete does nothing when a result
            // was already set, so a result published earlier is kept.
            activeLoader.deferred.complete(error)
        }
    }

    private suspend fun awaitPendingClaimOpportunity(
        deviceId: String,
        pending: PendingLoader,
    ): Boolean {
        // The decision is made under the lock, but the wait on an active run happens outside it.
        // For example, a follow-up queued behind a running loader gets AwaitActive, wakes when
        // that run finishes, and on the next turn sees itself as the slot's pending loader with no
        // active one, which gives Available.
        while (true) {
            val decision = lock.withLock {
                val slot = slots[deviceId]
                val activeLoader = slot?.activeLoader
                when {
                    closed.get() ||
                        pending.demandCount <= 0 ||
                        !isCurrentLocked(pending.generation) ||
                        pending.deferred.isCompleted -> ClaimOpportunityDecision.Unavailable

                    // Claimable only while it is still the slot's pending loader and nothing else
                    // is running.
                    slot?.pendingLoader === pending && activeLoader == null -> ClaimOpportunityDecision.Available

                    activeLoader != null -> ClaimOpportunityDecision.AwaitActive(activeLoader.completion)

                    else -> ClaimOpportunityDecision.Unavailable
                }
            }
            when (decision) {
                ClaimOpportunityDecision.Available -> return true
                ClaimOpportunityDecision.Unavailable -> return false
                is ClaimOpportunityDecision.AwaitActive -> decision.completion.await()
            }
        }
    }

    private fun releasePendingDemand(
        deviceId: String,
        pending: PendingLoader,
    ) {
        // releaseDemand does not suspend, so the lock work is launched. Demand is decremented
        // whether the pending loader is still waiting or already promoted to active, and never
        // below zero.
        loaderScope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                val slot = slots[deviceId]
                val active = slot?.activeLoader?.pendingLoader
                val target = if (slot?.pendingLoader === pending) {
                    pending
                } else if (active === pending) {
                    pending
                } else {
                    null
                } ?: return@withLock
                if (target.demandCount <= 0) return@withLock
                target.demandCount -= 1
                // Only a loader that is still waiting is abandoned at zero demand. For example,
                // two tickets give demand 2, both cancel, it drops to 0, and the loader is failed
                // as stale. A loader that is already active keeps running.
                if (slot?.pendingLoader === pending && pending.demandCount == 0) {
                    abandonPendingLocked(slot)
                }
            }
        }
    }

    // Computed under the lock and acted on after it is released, so waiting on an active run never
    // holds the mutex.
    private sealed interface ClaimOpportunityDecision {
        data object Available : ClaimOpportunityDecision

        data object Unavailable : ClaimOpportunityDecision

        data class AwaitActive(
            val completion: CompletableDeferred<Unit>,
        ) : ClaimOpportunityDecision
    }

    // A claim moves once, from Reserved to either Started or Abandoned; compareAndSet makes the
    // two transitions exclude each other.
    private enum class ClaimState {
        Reserved,
        Started,
        Abandoned,
    }

    private inner class StoreTicket(
        override val deviceId: String,
        private val deferred: CompletableDeferred<AppResult<DeviceStatusCheckResult>>,
        private val pending: PendingLoader?,
    ) : DeviceStatusLoadTicket {
        /**
         * Makes releaseDemand decrement at most once per ticket, even if it is called again.
         */
        private val demandReleased = AtomicBoolean(false)
        override val hasClaimOpportunity: Boolean = pending != null

        override suspend fun awaitResult(): AppResult<DeviceStatusCheckResult> = deferred.await()

        override suspend fun awaitClaimOpportunity(): Boolean {
            val loader = pending ?: return false
            // claimable is completed when the loader becomes claimable or is abandoned. The
            // re-check after it tells the two cases apart.
            loader.claimable.await()
            return awaitPendingClaimOpportunity(deviceId, loader)
        }

        override suspend fun tryClaim(): DeviceStatusLoaderClaim? {
            val loader = pending ?: return null
            return tryClaimPending(deviceId, loader)
        }

        override fun releaseDemand() {
            val loader = pending ?: return
            if (demandReleased.compareAndSet(false, true)) {
                releasePendingDemand(deviceId, loader)
            }
        }
    }

    private inner class StoreLoaderClaim(
        private val deviceId: String,
        private val pendingLoader: PendingLoader,
        private val activeLoader: ActiveLoader,
    ) : DeviceStatusLoaderClaim {
        private val state = AtomicReference(ClaimState.Reserved)

        override fun start(): Boolean {
            // A claim that was already started or abandoned cannot start again.
            if (!state.compareAndSet(ClaimState.Reserved, ClaimState.Started)) return false
            // Reads load under the same monitor that prepareStatusCheck uses to swap in a forced
            // loader, and marks the claim started so no later swap can happen.
            val loader = synchronized(activeLoader) {
                activeLoader.started = true
                activeLoader.load
            }
            startClaimedLoader(deviceId, activeLoader, loader)
            return true
        }

        override suspend fun awaitCompletion() {
            activeLoader.completion.await()
        }

        override fun abandonBeforeStart() {
            if (!state.compareAndSet(ClaimState.Reserved, ClaimState.Abandoned)) return
            // Gives back a claim that was never started. If the pending loader is still wanted and
            // current and its slot position is free, it becomes claimable again; otherwise its
            // waiters get the stale error.
            loaderScope.launch(start = CoroutineStart.UNDISPATCHED) {
                lock.withLock {
                    val slot = slots[deviceId]
                    if (slot != null && slot.activeLoader === activeLoader) {
                        slot.activeLoader = null
                        updateCheckingDeviceIdsLocked()
                        if (!closed.get() && pendingLoader.demandCount > 0 &&
                            isCurrentLocked(pendingLoader.generation) &&
                            (slot.pendingLoader == null || slot.pendingLoader === pendingLoader)
                        ) {
                            slot.pendingLoader = pendingLoader
                            pendingLoader.claimable.complete(Unit)
                        } else {
                            // Waiters are woken before the deferred fails, so they find it
                            // completed and stop trying to claim.
                            pendingLoader.claimable.complete(Unit)
                            pendingLoader.deferred.complete(staleResult())
                            val otherPending = slot.pendingLoader
                            if (otherPending != null) {
                                if (!closed.get() && otherPending.demandCount > 0 &&
                                    isCurrentLocked(otherPending.generation)
                                ) {
                                    otherPending.claimable.complete(Unit)
                                } else {
                                    abandonPendingLocked(slot)
                                }
                            }
                        }
                    }
                }
                // Completed after the lock work, so callers in AwaitActive see the restored slot
                // when they check again.
                activeLoader.completion.complete(Unit)
            }
        }
    }

    // The loader runs outside the lock, and the outcome is applied under NonCancellable so a
    // cancelled coroutine cannot leave the slot half updated.
    private suspend fun executeLoader(
        deviceId: String,
        activeLoader: ActiveLoader,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ) {
        logger.d(TAG, "statusCheck.loader.start device=$deviceId requestId=${activeLoader.requestId} forceRefresh=${activeLoader.forceRefresh}")
        val result = normalizeSafely(loader)
        withContext(NonCancellable) {
            val completion = lock.withLock {
                val slot = slots[deviceId]
                val activeMatches = slot?.activeLoader?.requestId == activeLoader.requestId
                // A result counts only if this run is still the slot's active loader, its token is
                // still current and the store is open. After a clear during the run, even a
                // success reaches waiters as stale.
                val canPublish = activeMatches && isCurrentLocked(activeLoader.generation) && !closed.get()
                if (canPublish && result is AppResult.Success && result.data.isPublishable) {
                    // Overwrites the cached entry directly, unlike record, which goes through
                    // shouldReplaceSnapshot.
                    updateSnapshots { current -> current + (deviceId to result.data.snapshot) }
                }
                if (activeMatches && slot != null) {
                    slot.activeLoader = null
                    updateCheckingDeviceIdsLocked()
                }
                val pending = slot?.pendingLoader
                val claimablePending = pending?.takeIf {
                    !closed.get() && isCurrentLocked(it.generation) && it.demandCount > 0
                }
                if (pending != null && claimablePending == null) {
                    abandonPendingLocked(slot)
                }
                LoaderCompletion(canPublish = canPublish, claimablePending = claimablePending)
            }
            // Unpublishable successes and errors still reach the waiters when canPublish is true;
            // they are just not cached.
            if (!completion.canPublish) {
                logger.w(TAG, "statusCheck.result.dropStale device=$deviceId requestId=${activeLoader.requestId} forceRefresh=${activeLoader.forceRefresh}")
            }
            activeLoader.deferred.complete(if (completion.canPublish) result else staleResult())
            // The follow-up is opened only after the deferred is completed, so the callers of this
            // run have their result before the next run can be claimed.
            completion.claimablePending?.let { pending ->
                logger.d(TAG, "statusCheck.followUp.claimable device=$deviceId requestId=${pending.requestId}")
                pending.claimable.complete(Unit)
            }
            when (result) {
                is AppResult.Success -> logger.d(
                    TAG,
                    "statusCheck.loader.complete device=$deviceId requestId=${activeLoader.requestId} forceRefresh=${activeLoader.forceRefresh} publishable=${result.data.isPublishable} status=${result.data.snapshot.resolvedStatus} rawCode=${result.data.rawErrorCode}",
                )
                is AppResult.Error -> logger.w(TAG, "statusCheck.loader.failed device=$deviceId requestId=${activeLoader.requestId} forceRefresh=${activeLoader.forceRefresh} code=${result.code}", result.throwable)
            }
        }
    }

    private suspend fun normalizeSafely(
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ): AppResult<DeviceStatusCheckResult> {
        return try {
            loader().normalize()
        } catch (exception: Exception) {
            loaderErrorResult(exception)
        }
    }

    private fun loaderErrorResult(throwable: Throwable): AppResult.Error {
        return AppResult.Error(
            message = UiText.Dynamic(throwable.message.orEmpty()),
            throwable = throwable,
        )
    }

    private fun AppResult<DeviceStatusCheckResult>.normalize(): AppResult<DeviceStatusCheckResult> {
        // Only publishable successes are changed: they are restamped with the completion time and
        // marked FreshCheck. Errors and unpublishable successes are returned as they are.
        val publishable = (this as? AppResult.Success<DeviceStatusCheckResult>)
            ?.takeIf { it.data.isPublishable }
            ?: return this
        val updatedAt = nowProvider()
        return AppResult.Success(
            publishable.data.copy(
                snapshot = publishable.data.snapshot.copy(statusUpdatedAtMs = updatedAt),
                source = DeviceStatusCheckSource.FreshCheck,
            ),
        )
    }

    // Creates the slot as a side effect, so a device's generation exists from the first time a
    // token is taken.
    private fun currentTokenLocked(deviceId: String): DeviceStatusGenerationToken = DeviceStatusGenerationToken(
        deviceId = deviceId,
        deviceGeneration = slotForLocked(deviceId).deviceGeneration,
        globalGeneration = globalGeneration,
        networkGeneration = networkGeneration,
    )

    private fun isCurrentLocked(token: DeviceStatusGenerationToken): Boolean {
        // All three counters have to match. For example, a token with network generation 1 fails
        // once advanceNetworkGeneration has raised the counter to 2.
        if (token.globalGeneration != globalGeneration || token.networkGeneration != networkGeneration) return false
        // A device with no slot has no current token.
        return slots[token.deviceId]?.deviceGeneration == token.deviceGeneration
    }

    private fun slotForLocked(deviceId: String): DeviceSlot = slots.getOrPut(deviceId) { DeviceSlot() }

    private fun abandonPendingLocked(slot: DeviceSlot?) {
        val pending = slot?.pendingLoader ?: return
        slot.pendingLoader = null
        // Waiters are woken first, so awaitPendingClaimOpportunity sees the completed deferred and
        // answers Unavailable.
        pending.claimable.complete(Unit)
        pending.deferred.complete(staleResult())
    }

    // This read-modify-write is not atomic; every caller in this class runs it under the lock.
    private fun updateSnapshots(transform: (Map<String, DeviceStatusSnapshot>) -> Map<String, DeviceStatusSnapshot>) {
        _snapshots.value = transform(_snapshots.value)
    }

    private fun updateCheckingDeviceIdsLocked() {
        // Lists only devices that are observed and have an active loader with a current token, so
        // a stale run or an unobserved run is not shown as checking.
        _checkingDeviceIds.value = statusCheckObservations.keys
            .filterTo(mutableSetOf()) { deviceId ->
                val activeLoader = slots[deviceId]?.activeLoader
                activeLoader != null && isCurrentLocked(activeLoader.generation)
            }
    }

    private fun shouldReplaceSnapshot(
        existing: DeviceStatusSnapshot?,
        incoming: DeviceStatusSnapshot,
    ): Boolean {
        // Newer timestamps win and older ones lose, whatever their status.
        if (existing == null) return true
        if (incoming.statusUpdatedAtMs > existing.statusUpdatedAtMs) return true
        if (incoming.statusUpdatedAtMs < existing.statusUpdatedAtMs) return false
        // Same timestamp: an offline status never replaces a non-offline one.
        if (incoming.toAccessValidationStatus() != existing.toAccessValidationStatus()) {
            return incoming.toAccessValidationStatus() != DeviceStatus.Offline ||
                existing.toAccessValidationStatus() == DeviceStatus.Offline
        }
        // With equal time and equal status, a difference in supportsTimeFlag or timeStatus
        // replaces the snapshot; an identical snapshot gives false and the map is left as it is.
        if (incoming.supportsTimeFlag != existing.supportsTimeFlag) return true
        return incoming.timeStatus != existing.timeStatus
    }

    // Carries no throwable, so callers see only the message.
    private fun closedResult(): AppResult.Error = AppResult.Error(
        message = UiText.Dynamic("Device status store is closed"),
    )

    private fun staleResult(): AppResult.Error = AppResult.Error(
        message = UiText.Dynamic("Device status request is stale"),
    )

    private companion object {
        const val TAG = "DeviceStatusStore"
    }

    // Mutable and read or written only under the lock; it holds at most one active loader and at
    // most one pending loader at a time.
    private data class DeviceSlot(
        var deviceGeneration: Long = 0L,
        var activeLoader: ActiveLoader? = null,
        var pendingLoader: PendingLoader? = null,
    )

    private data class LoaderCompletion(
        val canPublish: Boolean,
        val claimablePending: PendingLoader?,
    )

    // demandCount is the number of tickets that have not yet released this loader. claimable is a
    // one-shot signal: once completed it stays completed, and awaitPendingClaimOpportunity does
    // the real check.
    private data class PendingLoader(
        val requestId: Long,
        var forceRefresh: Boolean,
        val generation: DeviceStatusGenerationToken,
        val deferred: CompletableDeferred<AppResult<DeviceStatusCheckResult>>,
        var load: suspend () -> AppResult<DeviceStatusCheckResult>,
        val claimable: CompletableDeferred<Unit> = CompletableDeferred(),
        var demandCount: Int = 0,
    )

    // started and load are read and written under the object's own monitor. completion marks the
    // end of this run, whether it finished, failed or was abandoned.
    private data class ActiveLoader(
        val requestId: Long,
        var forceRefresh: Boolean,
        val generation: DeviceStatusGenerationToken,
        val deferred: CompletableDeferred<AppResult<DeviceStatusCheckResult>>,
        var load: suspend () -> AppResult<DeviceStatusCheckResult>,
        val pendingLoader: PendingLoader,
        var started: Boolean = false,
        val completion: CompletableDeferred<Unit> = CompletableDeferred(),
    )

    private class ImmediateTicket(
        override val deviceId: String,
        result: AppResult<DeviceStatusCheckResult>,
    ) : DeviceStatusLoadTicket {
        /**
         * The result is fixed when the ticket is made. These tickets offer no claim and hold no
         * demand, so releaseDemand has nothing to do.
         */
        private val deferred = CompletableDeferred(result)
        override val hasClaimOpportunity: Boolean = false

        override suspend fun awaitResult(): AppResult<DeviceStatusCheckResult> = deferred.await()

        override suspend fun awaitClaimOpportunity(): Boolean = false

        override suspend fun tryClaim(): DeviceStatusLoaderClaim? = null

        override fun releaseDemand() = Unit
    }
}
