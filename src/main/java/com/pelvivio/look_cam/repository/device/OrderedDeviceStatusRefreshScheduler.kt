/*
 * Runs device status checks in enqueue order through an unbounded channel that a fixed pool of
 * coroutine workers drains, and gives each caller a handle over a per-request CompletableDeferred.
 * A worker's prepare step either calls the repository directly or, when the repository is also a
 * DeviceStatusTicketRepository, obtains a shared load ticket and tries to claim it; a request that
 * loses the claim waits on the ticket's result or queues a later Claim item. Pause, cancel and
 * close decisions are all taken under enqueueLock, and pendingRequests tracks requests that bulk
 * cancellation may still reach. close cancels pending work, lifts the pause so parked workers can
 * settle their requests, and closes the queue; the last worker to exit completes schedulerJob.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Scheduler:
 * 1. queue preserves enqueue order;
 * 2. workerCount bounds the number of workers draining the queue;
 * 3. intake can be paused, pending requests cancelled before start, and the scheduler closed.
 */
class OrderedDeviceStatusRefreshScheduler(
    private val repository: DeviceRepository,
    private val logger: Logger,
    workerCount: Int = DEFAULT_WORKER_COUNT,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    parentScope: CoroutineScope? = null,
    private val owner: String,
    private val activityTracker: DeviceStatusRefreshActivityTracker = DeviceStatusRefreshActivityTracker(),
) : DeviceStatusRefreshScheduler {
    /**
     * Set once by close; compareAndSet there makes a second close a no-op, and enqueue and every
     * start gate read it.
     */
    private val closed = AtomicBoolean(false)
    /**
     * True means intake is paused; writes happen under enqueueLock so gate decisions see the value
     * in a fixed order with cancel and close, and parked workers suspend on it until it turns
     * false.
     */
    private val pauseState = MutableStateFlow(false)
    /**
     * Child of the parent scope's Job when there is one, so cancelling the parent stops the
     * workers, while the supervisor keeps one failing child from cancelling its siblings; with no
     * parent it is a root job.
     */
    private val schedulerJob = SupervisorJob(parentScope?.coroutineContext?.get(Job))
    /**
     * Takes the parent's context when given, otherwise the dispatcher, with schedulerJob replacing
     * its Job; waiter and claim-watch coroutines launched here inherit this context.
     */
    private val scope = CoroutineScope((parentScope?.coroutineContext ?: dispatcher) + schedulerJob)
    /**
     * Unlimited capacity means trySend fails only once the channel is closed, which callers treat
     * as the closed case.
     */
    private val queue = Channel<ScheduledWork>(Channel.UNLIMITED)
    private val enqueueLock = Any()
    /**
     * Insertion-ordered set of requests that have not yet started or finished; guarded by
     * enqueueLock and snapshotted by cancelPendingLocked.
     */
    private val pendingRequests = linkedSetOf<ScheduledRequest>()
    /**
     * Counted down as each worker exits; a workerCount of 0 or -3 is coerced to 1, matching the
     * number launched below.
     */
    private val remainingWorkers = AtomicInteger(workerCount.coerceAtLeast(1))

    override val refreshingDeviceIds: StateFlow<Set<String>> =
        activityTracker.refreshingDeviceIds

    init {
        repeat(workerCount.coerceAtLeast(1)) { workerIndex ->
            scope.launch(dispatcher) {
                try {
                    // Each worker handles one item at a time, so a slow prepare ties up only that
                    // worker; the loop ends when the channel is closed and drained, or when the
                    // scope is cancelled.
                    for (work in queue) {
                        when (work) {
                            is ScheduledWork.Prepare -> prepare(work.request, workerIndex)
                            is ScheduledWork.Claim -> claim(
                                request = work.request,
                                ticket = work.ticket,
                                workerIndex = workerIndex,
                            )
                        }
                    }
                } finally {
                    // Runs on normal exit and on cancellation alike, so the job completes once
                    // every worker has stopped.
                    if (remainingWorkers.decrementAndGet() == 0) {
                        // Complete the scheduler job once the last worker has stopped.
                        schedulerJob.complete()
                    }
                }
            }
        }
    }

    /**
     * Returns one handle per non-blank id, in input order; for ids "a", " " and " b " it returns
     * two handles, for "a" and "b".
     */
    override fun enqueue(
        requests: List<DeviceStatusRefreshRequest>,
    ): List<DeviceStatusRefreshHandle> {
        val normalized = requests.mapNotNull { request ->
            val deviceId = request.deviceId.trim()
            // Blank ids are skipped and never enter the queue.
            deviceId.takeIf { it.isNotBlank() }?.let { request.copy(deviceId = it) }
        }
        if (normalized.isEmpty()) return emptyList()
        // Holding enqueueLock for the whole batch keeps a concurrent pause-and-cancel snapshot
        // from seeing only part of it.
        return synchronized(enqueueLock) {
            normalized.map { request ->
                val scheduled = ScheduledRequest(
                    deviceId = request.deviceId,
                    forceRefresh = request.forceRefresh,
                    expectedGeneration = request.expectedGeneration,
                )
                // Counted before the completion hook is installed, so a request completed at once
                // as closed still balances its enqueue with a completion.
                activityTracker.onRequestEnqueued(scheduled.deviceId)
                scheduled.result.invokeOnCompletion {
                    // Activity is bound to the external request lifetime, not to worker
                    // scheduling.
                    activityTracker.onRequestCompleted(scheduled.deviceId)
                }
                // A closed scheduler or a closed channel completes the request immediately with
                // the closed error; it still gets a handle but never enters pendingRequests.
                if (closed.get() || queue.trySend(ScheduledWork.Prepare(scheduled)).isFailure) {
                    scheduled.result.complete(closedResult())
                } else {
                    pendingRequests += scheduled
                }
                ScheduledHandle(scheduled)
            }
        }
    }

    /**
     * Only gates new protocol steps; loads already started keep running.
     */
    override fun setPaused(paused: Boolean) {
        synchronized(enqueueLock) {
            pauseState.value = paused
        }
        logger.i(TAG, "intake.${if (paused) "paused" else "resumed"} owner=$owner")
    }

    /**
     * Leaves the pause state unchanged, so later enqueues proceed as before.
     */
    override fun cancelPending() {
        cancelPendingLocked(pauseFirst = false)
    }

    /**
     * Pauses and cancels under one lock hold, so nothing enqueued in between escapes the
     * cancellation.
     */
    override fun pauseAndCancelPending() {
        cancelPendingLocked(pauseFirst = true)
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Cancel pending requests before closing the queue; workers complete
        // schedulerJob once they have drained it.
        cancelPending()
        synchronized(enqueueLock) {
            // Lifting the pause wakes workers parked in awaitUnpaused so they observe closed and
            // complete their requests with the closed error.
            pauseState.value = false
        }
        // Workers drain what remains, each item failing the closed gate; a later trySend from
        // queueWhenClaimable fails and falls back to waiting.
        queue.close()
    }

    private fun closedResult(): AppResult.Error {
        return AppResult.Error(
            message = UiText.Dynamic("Device status scheduler is closed"),
        )
    }

    private fun cancelledResult(): AppResult.Error {
        return AppResult.Error(
            message = UiText.Dynamic("Device status request was cancelled before start"),
        )
    }

    /**
     * First protocol step for every enqueued request; the path depends on whether the repository
     * can issue shared load tickets.
     */
    private suspend fun prepare(request: ScheduledRequest, workerIndex: Int) {
        if (!awaitUnpaused(request)) return
        logger.d(
            TAG,
            "worker.prepare owner=$owner worker=$workerIndex device=${request.deviceId} force=${request.forceRefresh}",
        )
        // Chosen by runtime type, so the same scheduler serves both repository kinds.
        val ticketRepository = repository as? DeviceStatusTicketRepository
        if (ticketRepository == null) {
            // Moves Pending to Running atomically; false means the request was cancelled or
            // closed, which is already settled, or is no longer Pending.
            if (!awaitStartPermission(request, ScheduledRequest::tryStartRepositoryCheck)) {
                return
            }
            // Removed only after it is Running, so cancellation from here on finds nothing to
            // cancel.
            synchronized(enqueueLock) {
                pendingRequests -= request
            }
            // runRepositoryCheck turns exceptions into error results, so the deferred always
            // completes on this path.
            val result = runRepositoryCheck(request)
            request.result.complete(result)
            logger.d(
                TAG,
                "worker.complete owner=$owner worker=$workerIndex device=${request.deviceId}",
            )
            return
        }

        val ticketResult = runCatching {
            ticketRepository.prepareDeviceStatusCheck(
                deviceId = request.deviceId,
                forceRefresh = request.forceRefresh,
                expectedGeneration = request.expectedGeneration,
            )
        }
        // A failed prepare ends the request with an error built from the exception; no ticket
        // exists, so there is no demand to release.
        ticketResult.exceptionOrNull()?.let { throwable ->
            synchronized(enqueueLock) {
                pendingRequests -= request
            }
            request.result.complete(errorResult(throwable))
            return
        }
        val ticket = ticketResult.getOrThrow()
        // Stored so cancellation paths can release the ticket's demand through request.ticket.
        request.ticket = ticket
        // Checked again because prepareDeviceStatusCheck may suspend across a pause, cancel or
        // close; the ticket was obtained but will not be used, so its demand is released.
        if (!awaitUnpaused(request)) {
            ticket.releaseDemand()
            return
        }

        // If the ticket can be claimed now, claim it here; otherwise wait for the result
        // as a waiter or queue a later claim.
        val claim = if (ticket.hasClaimOpportunity) {
            // tryBeginClaim moves Pending to Claiming; if permission is refused because the
            // request was cancelled or closed, the branches below find it no longer able to wait
            // or continue and only release the demand.
            if (awaitStartPermission(request, ScheduledRequest::tryBeginClaim)) {
                ticket.tryClaim()
            } else {
                null
            }
        } else {
            null
        }
        when {
            claim != null -> runReservedClaim(request, ticket, claim, workerIndex)
            // Rechecked because another request may have taken the opportunity. Without one, this
            // request shares the other load's result, leaving Claiming first if its claim was lost.
            !ticket.hasClaimOpportunity -> {
                // markClaimFailed returns Claiming to Pending so markWaiting can succeed; it
                // changes nothing when the claim was never begun.
                request.markClaimFailed()
                awaitAsWaiter(request, ticket)
            }
            else -> {
                request.markClaimFailed()
                // An opportunity still exists but this request did not take it, so it waits off
                // the worker for the next one.
                queueWhenClaimable(request, ticket)
            }
        }
    }

    /**
     * Second claim attempt for a request queued by queueWhenClaimable; every early exit releases
     * the ticket's demand.
     */
    private suspend fun claim(
        request: ScheduledRequest,
        ticket: DeviceStatusLoadTicket,
        workerIndex: Int,
    ) {
        if (!awaitUnpaused(request)) {
            ticket.releaseDemand()
            return
        }
        if (!awaitStartPermission(request, ScheduledRequest::tryBeginClaim)) {
            ticket.releaseDemand()
            return
        }
        // A null claim sends the request back to watching for opportunities, so it may cycle
        // between queueWhenClaimable and here several times.
        val claim = ticket.tryClaim()
        if (claim == null) {
            request.markClaimFailed()
            queueWhenClaimable(request, ticket)
            return
        }
        runReservedClaim(request, ticket, claim, workerIndex)
    }

    /**
     * Runs in the scope rather than on a worker, so watching for an opportunity never occupies a
     * worker slot.
     */
    private fun queueWhenClaimable(request: ScheduledRequest, ticket: DeviceStatusLoadTicket) {
        // Waits outside the workers for the next claim opportunity, then queues a Claim
        // or falls back to waiting for the result.
        scope.launch {
            // An exception while waiting counts as no opportunity, so the request falls back to
            // sharing the result.
            val claimable = runCatching {
                ticket.awaitClaimOpportunity()
            }.getOrDefault(false)
            when {
                // canContinue has already completed the deferred with the cancel or close error;
                // only the demand is left to release.
                !canContinue(request) -> ticket.releaseDemand()
                claimable && queue.trySend(ScheduledWork.Claim(request, ticket)).isSuccess -> {
                    logger.d(
                        TAG,
                        "worker.claim.queued owner=$owner device=${request.deviceId}",
                    )
                }
                else -> awaitAsWaiter(request, ticket)
            }
        }
    }

    /**
     * Runs the load this request has reserved a claim for, and owns the demand release for that
     * claim.
     */
    private suspend fun runReservedClaim(
        request: ScheduledRequest,
        ticket: DeviceStatusLoadTicket,
        claim: DeviceStatusLoaderClaim,
        workerIndex: Int,
    ) {
        // Apply a final pause/cancel/close check before the claimed load starts.
        if (!awaitClaimStartPermission(request, claim)) {
            // The claim was abandoned; release the caller's demand.
            ticket.releaseDemand()
            return
        }
        // After the start gate the request is Running, so bulk cancellation must no longer see it.
        synchronized(enqueueLock) {
            pendingRequests -= request
        }
        logger.d(
            TAG,
            "worker.start owner=$owner worker=$workerIndex device=${request.deviceId} force=${request.forceRefresh}",
        )
        try {
            // Waits for the claimed load itself, then reads the ticket's shared result; a failure
            // in either becomes an error result.
            claim.awaitCompletion()
            request.result.complete(ticket.awaitResult())
        } catch (throwable: Throwable) {
            request.result.complete(errorResult(throwable))
        } finally {
            // The demand is released exactly once on this path whatever the outcome; markCompleted
            // leaves a Cancelled state untouched.
            ticket.releaseDemand()
            request.markCompleted()
            logger.d(
                TAG,
                "worker.complete owner=$owner worker=$workerIndex device=${request.deviceId}",
            )
        }
    }

    /**
     * Like awaitStartPermission, but the Claiming-to-Running change and claim.start happen inside
     * the same enqueueLock hold as the cancel and close checks.
     */
    private suspend fun awaitClaimStartPermission(
        request: ScheduledRequest,
        claim: DeviceStatusLoaderClaim,
    ): Boolean {
        // Loops because the pause can be set between awaitUnpaused returning and the lock being
        // taken.
        while (true) {
            if (!awaitUnpaused(request)) {
                // awaitUnpaused has already settled the caller as cancelled/closed.
                claim.abandonBeforeStart()
                return false
            }
            val decision = synchronized(enqueueLock) {
                when {
                    request.isCancelled -> StartDecision.Cancelled
                    closed.get() -> StartDecision.Closed
                    pauseState.value -> StartDecision.Retry
                    else -> {
                        // Requires the Claiming state; check throws IllegalStateException for any
                        // other state.
                        request.markClaimStarted()
                        if (claim.start()) {
                            StartDecision.Allowed
                        } else {
                            StartDecision.Rejected
                        }
                    }
                }
            }
            when (decision) {
                StartDecision.Allowed -> return true
                // The request is already Running, so like a started claim it waits for the
                // ticket's shared result.
                StartDecision.Rejected -> return true
                // Goes back through awaitUnpaused, which suspends until the pause lifts.
                StartDecision.Retry -> continue
                StartDecision.Cancelled,
                StartDecision.Closed -> {
                    // Tells the claim it will not run, so it is not left reserved.
                    claim.abandonBeforeStart()
                    return false
                }
            }
        }
    }

    /**
     * Lets a request share a load another request runs; each exit path releases the demand.
     */
    private fun awaitAsWaiter(request: ScheduledRequest, ticket: DeviceStatusLoadTicket) {
        // Starts at most one waiter per request.
        if (!request.markWaiting()) {
            ticket.releaseDemand()
            return
        }
        // markWaiting also returns true for a request already Waiting, so this flag keeps a second
        // call from launching a second coroutine.
        if (!request.waiterStarted.compareAndSet(false, true)) return
        scope.launch {
            try {
                request.result.complete(ticket.awaitResult())
            } catch (throwable: Throwable) {
                request.result.complete(errorResult(throwable))
            } finally {
                // Release, completion and removal run even when awaitResult throws.
                ticket.releaseDemand()
                request.markCompleted()
                synchronized(enqueueLock) {
                    pendingRequests -= request
                }
            }
        }
    }

    /**
     * Settles a cancelled or closed request with its error and drops it from pendingRequests;
     * complete on an already-completed deferred has no effect, so an earlier cancellation error
     * stays.
     */
    private fun canContinue(request: ScheduledRequest): Boolean {
        if (request.isCancelled) {
            request.result.complete(cancelledResult())
            synchronized(enqueueLock) {
                pendingRequests -= request
            }
            return false
        }
        if (closed.get()) {
            request.result.complete(closedResult())
            synchronized(enqueueLock) {
                pendingRequests -= request
            }
            return false
        }
        return true
    }

    /**
     * Waits for the global intake gate or terminal request state. Returns `true` only if
     * intake remains open and the caller may start another protocol step.
     */
    private suspend fun awaitUnpaused(request: ScheduledRequest): Boolean {
        // Loops until the gate opens or the request reaches a terminal decision.
        while (true) {
            // cancel/close also acquire enqueueLock and complete the deferred under the
            // same lock.
            val decision = synchronized(enqueueLock) {
                when {
                    request.isCancelled -> StartDecision.Cancelled
                    closed.get() -> StartDecision.Closed
                    pauseState.value -> StartDecision.Retry
                    else -> StartDecision.Allowed
                }
            }
            when (decision) {
                StartDecision.Allowed -> return true
                // Suspends until the pause is false, then checks again under the lock because the
                // pause may be set again.
                StartDecision.Retry -> pauseState.first { !it }
                StartDecision.Cancelled -> {
                    request.result.complete(cancelledResult())
                    synchronized(enqueueLock) {
                        pendingRequests -= request
                    }
                    return false
                }
                StartDecision.Closed -> {
                    request.result.complete(closedResult())
                    synchronized(enqueueLock) {
                        pendingRequests -= request
                    }
                    return false
                }
                // This loop never produces Rejected; the branch only keeps the when exhaustive.
                StartDecision.Rejected -> return false
            }
        }
    }

    /**
     * Passes the cancel, close and pause gate, then applies the given state transition atomically
     * with it.
     */
    private suspend fun awaitStartPermission(
        request: ScheduledRequest,
        transition: (ScheduledRequest) -> Boolean,
    ): Boolean {
        while (true) {
            if (!awaitUnpaused(request)) return false

            // cancelIfNotStarted() performs the same state inspection under enqueueLock,
            // so it cannot observe a request between a true check and the transition.
            val decision = synchronized(enqueueLock) {
                when {
                    request.isCancelled -> StartDecision.Cancelled
                    closed.get() -> StartDecision.Closed
                    pauseState.value -> StartDecision.Retry
                    // The transition runs only once the cancel, close and pause checks have passed
                    // in the same lock hold.
                    transition(request) -> StartDecision.Allowed
                    else -> StartDecision.Rejected
                }
            }
            when (decision) {
                StartDecision.Allowed -> return true
                // Loops back into awaitUnpaused, which suspends while the pause lasts.
                StartDecision.Retry -> Unit
                StartDecision.Cancelled -> {
                    request.result.complete(cancelledResult())
                    synchronized(enqueueLock) {
                        pendingRequests -= request
                    }
                    return false
                }
                StartDecision.Closed -> {
                    request.result.complete(closedResult())
                    synchronized(enqueueLock) {
                        pendingRequests -= request
                    }
                    return false
                }
                // The request left Pending some other way; the deferred is left for the caller's
                // path to settle.
                StartDecision.Rejected -> {
                    return false
                }
            }
        }
    }

    /**
     * forceRefresh selects a refresh over a plain check; any exception becomes an error result.
     */
    private suspend fun runRepositoryCheck(
        request: ScheduledRequest,
    ): AppResult<DeviceStatusCheckResult> {
        val repository = repository
        return runCatching {
            if (request.forceRefresh) {
                repository.refreshDeviceStatusWithSource(request.deviceId)
            } else {
                repository.checkDeviceStatusWithSource(request.deviceId)
            }
        }.getOrElse { throwable -> errorResult(throwable) }
    }

    /**
     * @param pauseFirst when true, pause state and the pending snapshot are changed under the
     * same [enqueueLock] used by [enqueue], so a concurrently enqueued request cannot slip
     * between snapshot and pause.
     */
    private fun cancelPendingLocked(pauseFirst: Boolean) {
        // Pending/Waiting demand is released after leaving enqueueLock; requests that are
        // claiming leave the release to the claim owner.
        val cancelledRequests = synchronized(enqueueLock) {
            // Set before the snapshot so workers reaching a gate after this point park instead of
            // starting.
            if (pauseFirst) {
                pauseState.value = true
            }
            // Only requests whose cancelBeforeStart publishes a cancellation are collected; for A
            // Pending, B Claiming and C Running the result is A with ReleaseDemandNow and B with
            // ClaimOwnerWillReleaseDemand, C stays in the set, and count=2.
            val cancellations = pendingRequests.mapNotNull { request ->
                request.cancelBeforeStart()
                    ?.let { disposition -> request to disposition }
            }
            pendingRequests.removeAll(cancellations.map { it.first }.toSet())
            cancellations
        }
        cancelledRequests.forEach { (request, disposition) ->
            when (disposition) {
                // ticket is null when no ticket was prepared, as on the direct repository path, so
                // nothing is released.
                CancelDisposition.ReleaseDemandNow -> request.ticket?.releaseDemand()
                CancelDisposition.ClaimOwnerWillReleaseDemand -> Unit
            }
        }
        logger.i(
            TAG,
            "pending.cancel owner=$owner count=${cancelledRequests.size} paused=$pauseFirst",
        )
    }

    /**
     * A null exception message becomes an empty message; the throwable is kept on the error.
     */
    private fun errorResult(throwable: Throwable): AppResult.Error = AppResult.Error(
        message = UiText.Dynamic(throwable.message.orEmpty()),
        throwable = throwable,
    )

    /**
     * Inner class so it can use the scheduler's enqueueLock and pendingRequests.
     */
    private inner class ScheduledHandle(
        private val request: ScheduledRequest,
    ) : DeviceStatusRefreshHandle {
        override val deviceId: String = request.deviceId
        override val wasCancelledBeforeStart: Boolean
            get() = request.wasCancelledBeforeStart()

        // Suspends until one of the paths above completes the deferred.
        override suspend fun await(): AppResult<DeviceStatusCheckResult> = request.result.await()

        // Cancels only while the request is Pending, Waiting or Claiming; a Running or finished
        // request is left unchanged.
        override fun cancelIfNotStarted() {
            val disposition = synchronized(enqueueLock) {
                request.cancelBeforeStart()?.also {
                    pendingRequests -= request
                }
            }
            when (disposition) {
                // Pending/Waiting requests release their demand here, after enqueueLock.
                CancelDisposition.ReleaseDemandNow -> request.ticket?.releaseDemand()
                CancelDisposition.ClaimOwnerWillReleaseDemand,
                null -> Unit
            }
        }
    }

    /**
     * Per-request state machine plus the deferred the handle awaits; result, state and ticket are
     * shared between workers, waiter coroutines and cancelling callers.
     */
    private class ScheduledRequest(
        val deviceId: String,
        val forceRefresh: Boolean,
        val expectedGeneration: DeviceStatusGenerationToken?,
        val result: CompletableDeferred<AppResult<DeviceStatusCheckResult>> = CompletableDeferred(),
        val waiterStarted: AtomicBoolean = AtomicBoolean(false),
        @Volatile var ticket: DeviceStatusLoadTicket? = null,
    ) {
        /**
         * Guards state only; this class's methods take no other lock, and callers often hold
         * enqueueLock around them.
         */
        private val stateLock = Any()
        private var state = RequestState.Pending

        /**
         * Entry for the direct repository path: Pending becomes Running, anything else is refused.
         */
        fun tryStartRepositoryCheck(): Boolean {
            return synchronized(stateLock) {
                if (state != RequestState.Pending) {
                    false
                } else {
                    state = RequestState.Running
                    true
                }
            }
        }

        /**
         * Entry for the ticket path: Pending becomes Claiming, anything else is refused.
         */
        fun tryBeginClaim(): Boolean {
            return synchronized(stateLock) {
                if (state != RequestState.Pending) {
                    false
                } else {
                    state = RequestState.Claiming
                    true
                }
            }
        }

        fun markClaimStarted() {
            synchronized(stateLock) {
                check(state == RequestState.Claiming)
                state = RequestState.Running
            }
        }

        /**
         * Tolerates states other than Claiming, so callers may use it after a claim attempt that
         * never began.
         */
        fun markClaimFailed() {
            synchronized(stateLock) {
                if (state == RequestState.Claiming) {
                    state = RequestState.Pending
                }
            }
        }

        /**
         * Idempotent for Waiting, so a repeated call succeeds but awaitAsWaiter's flag still
         * starts only one waiter.
         */
        fun markWaiting(): Boolean {
            return synchronized(stateLock) {
                when (state) {
                    RequestState.Pending -> {
                        state = RequestState.Waiting
                        true
                    }
                    RequestState.Waiting -> true
                    RequestState.Claiming,
                    RequestState.Running,
                    RequestState.Cancelled,
                    RequestState.Completed -> false
                }
            }
        }

        /**
         * Completed is terminal; Cancelled is never overwritten by it.
         */
        fun markCompleted() {
            synchronized(stateLock) {
                // A request cancelled before start keeps its cancelled state.
                if (state == RequestState.Cancelled) return
                state = RequestState.Completed
            }
        }

        val isCancelled: Boolean
            get() = synchronized(stateLock) { state == RequestState.Cancelled }

        fun wasCancelledBeforeStart(): Boolean {
            return synchronized(stateLock) { state == RequestState.Cancelled }
        }

        /**
         * @return the demand-release owner only when this call publishes the
         * cancellation. Completed/running requests return null and stay unchanged.
         */
        fun cancelBeforeStart(): CancelDisposition? {
            // Checks the state and publishes the cancellation in one stateLock hold, so a worker's
            // state transition cannot interleave with it.
            return synchronized(stateLock) {
                when (state) {
                    RequestState.Pending,
                    RequestState.Waiting,
                    RequestState.Claiming -> {
                        // A Claiming request belongs to a worker holding a claim attempt, so that
                        // worker releases the demand; Pending and Waiting are released by the
                        // canceller.
                        val disposition = if (state == RequestState.Claiming) {
                            CancelDisposition.ClaimOwnerWillReleaseDemand
                        } else {
                            CancelDisposition.ReleaseDemandNow
                        }
                        state = RequestState.Cancelled
                        // Completing under stateLock means the handle's wasCancelledBeforeStart
                        // already reads true when await returns this error.
                        result.complete(
                            AppResult.Error(
                                message = UiText.Dynamic("Device status request was cancelled before start"),
                            ),
                        )
                        disposition
                    }
                    RequestState.Running,
                    RequestState.Cancelled,
                    RequestState.Completed -> null
                }
            }
        }
    }

    /**
     * Prepare is the first step for each request; Claim is a retry sent once a ticket signals a
     * claim opportunity.
     */
    private sealed interface ScheduledWork {
        data class Prepare(val request: ScheduledRequest) : ScheduledWork
        data class Claim(
            val request: ScheduledRequest,
            val ticket: DeviceStatusLoadTicket,
        ) : ScheduledWork
    }

    /**
     * Outcome of an atomic pause gate, cancellation and close decision. Cancellation
     * and close are checked before the pause gate.
     */
    private enum class StartDecision {
        Allowed,
        Retry,
        Rejected,
        Cancelled,
        Closed,
    }

    /**
     * Says who must release a cancelled request's ticket demand, so it is released exactly once.
     */
    private enum class CancelDisposition {
        /** The canceller releases the request's demand immediately. */
        ReleaseDemandNow,

        /**
         * A worker already owns the request's claim; that worker is the only release
         * owner of the demand.
         */
        ClaimOwnerWillReleaseDemand,
    }

    private enum class RequestState {
        /** Registered but not yet prepared, claimed, or handed to the repository. */
        Pending,

        /** One worker is trying to claim the ticket for this request. */
        Claiming,

        /** One worker owns the caller demand and is delegating it to awaitResult(). */
        Waiting,

        /** A repository result or a leader owned by this request's reserved claim runs. */
        Running,

        /** Cancelled before start; the result holds the cancellation error. */
        Cancelled,
        /**
         * Terminal state after a result is delivered by a claimed load or a waiter.
         */
        Completed,
    }

    private companion object {
        /**
         * Default size of the worker pool when the caller passes no count.
         */
        const val DEFAULT_WORKER_COUNT = 16
        private const val TAG = "DeviceStatusScheduler"
    }
}
