/*
 * Turns app lifecycle calls, home-screen visibility and network or device-AP context changes into
 * rounds of device status refreshes. Every input becomes an event on one unbounded channel, and a
 * single coroutine handles the events one at a time, so the plain mutable fields are changed only
 * inside that loop. A round loads the device list, queues one request per distinct trimmed device
 * id with the scheduler, waits on every request and then posts a RoundCompleted event back to the
 * loop. Only one round runs at a time. Refresh is paused while the app is in the background, while
 * the network is unavailable, or while the Wi-Fi context is a DeviceAp network.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.base.network.NetworkAvailabilityMonitor
import com.pelvivio.look_cam.base.network.NetworkAvailabilityRegistration
import com.pelvivio.look_cam.base.network.NetworkSnapshot
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot
import com.pelvivio.look_cam.common.network.WifiNetworkType
import com.pelvivio.look_cam.common.result.AppResult
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * 前后台设备状态刷新协调器。
 * 监听前后台切换与网络上下文变化，按轮次入队设备状态刷新请求。
 */
internal class ForegroundDeviceStatusRefreshCoordinator(
    private val deviceRepository: DeviceRepository,
    internal val deviceStatusStore: DeviceStatusStore,
    private val scheduler: DeviceStatusRefreshScheduler,
    private val networkMonitor: NetworkAvailabilityMonitor,
    private val apContextMonitor: ApNetworkContextMonitor,
    internal val logger: Logger,
    private val scope: CoroutineScope,
    private val policy: ForegroundDeviceRefreshPolicy = ForegroundDeviceRefreshPolicy(),
    private val elapsedRealtime: () -> Long,
    internal val requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS,
    private val ordinaryThrottleMs: Long = ORDINARY_THROTTLE_MS,
) : AutoCloseable {
    /**
     * Lifecycle events carry the signal id taken when the caller made the call, so the loop can
     * drop any lifecycle event older than the last one it handled.
     */
    private sealed interface Event {
        data class Foregrounded(val signalId: Long) : Event
        /**
         * The snapshots are read on the caller's thread when the call is made, so the handler can
         * compare them with the context it reads later.
         */
        data class Backgrounded(
            val signalId: Long,
            val atElapsedMs: Long,
            val network: NetworkSnapshot,
            val ap: WifiNetworkSnapshot,
        ) : Event
        data object ContextChanged : Event
        data class HomeVisibilityChanged(val visible: Boolean) : Event
        /**
         * completed is false when loading the device list failed or when the round was cancelled
         * before every device job had joined.
         */
        data class RoundCompleted(val roundId: Long, val trigger: RefreshTrigger, val completed: Boolean) : Event
    }

    /**
     * ForegroundReturn rounds are throttled after a completed ordinary round. ContextCompensation
     * rounds are never throttled, and while a round runs they are queued as a follow-up.
     */
    private enum class RefreshTrigger { ForegroundReturn, ContextCompensation }

    /**
     * These atomics are written from caller threads outside the event loop.
     */
    private val closed = AtomicBoolean(false)
    private val foregroundSignalled = AtomicBoolean(false)
    private val lifecycleSignalId = AtomicLong(0L)
    /**
     * With unlimited capacity, trySend fails only after the channel is closed, and then the event
     * is silently dropped.
     */
    private val events = Channel<Event>(Channel.UNLIMITED)
    /**
     * Gates the wait on each request. It stays false until the first foreground handling finds
     * refresh possible.
     */
    private val refreshAllowed = MutableStateFlow(false)
    private val networkRegistration: NetworkAvailabilityRegistration
    private val apRegistration: ApNetworkContextRegistration

    /**
     * The fields from here down are read and written only by handle and its helpers, inside the
     * event loop.
     */
    private var foreground = false
    private var initialized = false
    private var homeVisible = false
    private var handledLifecycleSignalId = 0L
    private var currentNetwork: NetworkSnapshot = networkMonitor.currentSnapshot()
    private var currentAp: WifiNetworkSnapshot = apContextMonitor.currentSnapshot()
    private var backgroundNetwork: NetworkSnapshot = currentNetwork
    private var backgroundAp: WifiNetworkSnapshot = currentAp
    /**
     * A null value means no background interval is waiting to be handled. Together with foreground
     * being true, it marks a repeated Foregrounded event as a no-op.
     */
    private var backgroundAtMs: Long? = null
    private var networkChangedWhileBackground = false
    private var apChangedWhileBackground = false
    private var compensationPending = false
    private var roundId = 0L
    private var roundJob: Job? = null
    /**
     * A boolean, so any number of compensation requests made during one round collapse into a
     * single follow-up.
     */
    private var pendingForcedRefresh = false
    private var lastCompletedOrdinaryRoundAtMs: Long? = null

    init {
        // The callbacks carry no data. The handler reads the snapshots again itself, so a burst of
        // callbacks yields at most one real change.
        networkRegistration = networkMonitor.register { events.trySend(Event.ContextChanged) }
        apRegistration = apContextMonitor.register { events.trySend(Event.ContextChanged) }
        // The loop ends when close closes the channel.
        scope.launch {
            for (event in events) {
                handle(event)
            }
        }
    }

    fun onAppForegrounded() {
        // The counter goes up before the event is posted. Until the loop handles the newest
        // signal, isCurrentForegroundSignal is false, which makes a queued older foreground event
        // unable to refresh.
        val signalId = lifecycleSignalId.incrementAndGet()
        foregroundSignalled.set(true)
        events.trySend(Event.Foregrounded(signalId))
    }

    fun onAppBackgrounded() {
        val signalId = lifecycleSignalId.incrementAndGet()
        foregroundSignalled.set(false)
        // The pause takes effect at once on the caller's thread, without waiting for events
        // already queued in the loop, so waiting requests stop straight away.
        refreshAllowed.value = false
        scheduler.pauseAndCancelPending()
        events.trySend(
            Event.Backgrounded(
                signalId = signalId,
                atElapsedMs = elapsedRealtime(),
                network = networkMonitor.currentSnapshot(),
                ap = apContextMonitor.currentSnapshot(),
            ),
        )
    }

    fun setHomeVisible(visible: Boolean) {
        events.trySend(Event.HomeVisibilityChanged(visible))
    }

    /**
     * compareAndSet makes the call idempotent. Unregistering first stops new context events, and
     * closing the channel ends the loop before the round, the scheduler and the scope are torn
     * down.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        networkRegistration.unregister()
        apRegistration.unregister()
        events.close()
        roundJob?.cancel()
        scheduler.close()
        scope.cancel()
    }

    private suspend fun handle(event: Event) {
        // Events still buffered when close runs are discarded.
        if (closed.get()) return
        when (event) {
            is Event.Foregrounded -> handleForegrounded(event)
            is Event.Backgrounded -> handleBackgrounded(event)
            Event.ContextChanged -> handleContextChanged()
            is Event.HomeVisibilityChanged -> homeVisible = event.visible
            is Event.RoundCompleted -> handleRoundCompleted(event)
        }
    }

    private suspend fun handleForegrounded(event: Event.Foregrounded) {
        // An equal id is let through. For example, Foregrounded(3) arriving after Backgrounded(4)
        // was handled is dropped.
        if (event.signalId < handledLifecycleSignalId) return
        handledLifecycleSignalId = event.signalId
        val nowMs = elapsedRealtime()
        val oldNetwork = currentNetwork
        val oldAp = currentAp
        currentNetwork = networkMonitor.currentSnapshot()
        currentAp = apContextMonitor.currentSnapshot()
        // A repeated foreground with no background interval pending changes nothing more, though
        // the snapshots above were still updated.
        if (foreground && backgroundAtMs == null) return
        foreground = true

        // On cold start the current snapshots become the baseline and no round is requested.
        if (!initialized) {
            initialized = true
            backgroundNetwork = currentNetwork
            backgroundAp = currentAp
            if (isCurrentForegroundSignal()) {
                backgroundAtMs = null
                networkChangedWhileBackground = false
                apChangedWhileBackground = false
                compensationPending = false
            }
            updateRefreshAvailability()
            logger.i(TAG, "foreground.coldStart network=${currentNetwork.transportType} ap=${currentAp.type}")
            return
        }

        // A newer lifecycle call has already been made, so only the pause state is refreshed.
        if (!isCurrentForegroundSignal()) {
            updateRefreshAvailability()
            return
        }

        // For example, backgroundAtMs 1_000 and now 61_000 give 60_000. A null start gives 0, and
        // a negative difference is clamped to 0.
        val durationMs = (nowMs - (backgroundAtMs ?: nowMs)).coerceAtLeast(0L)
        // Counts changes flagged during background, differences from the snapshots taken at
        // background time, and differences since the loop last read the context.
        val contextChanged =
            networkChangedWhileBackground || apChangedWhileBackground ||
                backgroundNetwork != currentNetwork || backgroundAp != currentAp ||
                oldNetwork != currentNetwork || oldAp != currentAp
        val changedWhileBackground = networkChangedWhileBackground || apChangedWhileBackground
        val compensationDue = contextChanged || compensationPending
        // A deferred return keeps compensationPending set, so a later context change or foreground
        // return with refresh possible carries out the compensation.
        if (!canRefreshNow()) {
            compensationPending = true
            updateRefreshAvailability()
            logger.i(TAG, "foreground.defer durationMs=$durationMs network=${currentNetwork.isAvailable} ap=${currentAp.type}")
            return
        }
        updateRefreshAvailability()
        // resolve must see compensationPending before the next lines clear it.
        val refreshScope = policy.resolve(durationMs, contextChanged, compensationPending, homeVisible)
        backgroundAtMs = null
        networkChangedWhileBackground = false
        apChangedWhileBackground = false
        compensationPending = false

        // The background handler may adopt a new snapshot before the monitor event is handled, so any
        // context change advances the generation here as well.
        if (contextChanged) deviceStatusStore.advanceNetworkGeneration()
        // A compensation trigger skips the ordinary throttle.
        requestRefresh(refreshScope, if (compensationDue) RefreshTrigger.ContextCompensation else RefreshTrigger.ForegroundReturn)
    }

    private fun handleBackgrounded(event: Event.Backgrounded) {
        if (event.signalId < handledLifecycleSignalId) return
        handledLifecycleSignalId = event.signalId
        // Used only for the log. Backgrounding does not cancel the round; its waits pause instead
        // because refreshAllowed is false.
        val hadActiveRound = roundJob?.isActive == true
        val oldNetwork = currentNetwork
        val oldAp = currentAp
        foreground = false
        backgroundAtMs = event.atElapsedMs
        currentNetwork = networkMonitor.currentSnapshot()
        currentAp = apContextMonitor.currentSnapshot()
        backgroundNetwork = event.network
        backgroundAp = event.ap
        // The flags are sticky: repeated background events only OR into them, and only a
        // foreground refresh or a compensation refresh clears them.
        networkChangedWhileBackground = networkChangedWhileBackground ||
            oldNetwork != backgroundNetwork || currentNetwork != backgroundNetwork
        apChangedWhileBackground = apChangedWhileBackground ||
            oldAp != backgroundAp || currentAp != backgroundAp
        refreshAllowed.value = false
        logger.i(TAG, "background network=${currentNetwork.transportType} ap=${currentAp.type} interruptedRound=$hadActiveRound")
    }

    private suspend fun handleContextChanged() {
        val oldNetwork = currentNetwork
        val oldAp = currentAp
        currentNetwork = networkMonitor.currentSnapshot()
        currentAp = apContextMonitor.currentSnapshot()
        val networkChanged = oldNetwork != currentNetwork
        val apChanged = oldAp != currentAp
        // Callbacks that leave both snapshots unchanged stop here.
        if (!networkChanged && !apChanged) return
        // The generation advances on every real change, even in background; the foreground path
        // advances it again for any context change seen on return.
        deviceStatusStore.advanceNetworkGeneration()
        // Not the current foreground, so the change is recorded for the next foreground return to
        // compensate.
        if (!isCurrentForegroundSignal()) {
            networkChangedWhileBackground = networkChangedWhileBackground || networkChanged
            apChangedWhileBackground = apChangedWhileBackground || apChanged
            compensationPending = true
        } else if (!canRefreshNow()) {
            compensationPending = true
            updateRefreshAvailability()
            logger.i(TAG, "context.defer network=${currentNetwork.isAvailable} ap=${currentAp.type}")
        } else {
            // The baseline is reset to the current context, so the next foreground return does not
            // count this change a second time.
            updateRefreshAvailability()
            compensationPending = false
            backgroundAtMs = null
            networkChangedWhileBackground = false
            apChangedWhileBackground = false
            backgroundNetwork = currentNetwork
            backgroundAp = currentAp
            requestRefresh(ForegroundDeviceRefreshScope.All, RefreshTrigger.ContextCompensation)
        }
    }

    /**
     * For example, an available network while the AP type is DeviceAp still gives false.
     */
    private fun canRefreshNow(): Boolean =
        currentNetwork.isAvailable && currentAp.type != WifiNetworkType.DeviceAp

    private fun updateRefreshAvailability() {
        val allowed = isCurrentForegroundSignal() && canRefreshNow()
        refreshAllowed.value = allowed
        // The scheduler's pause state always mirrors refreshAllowed.
        scheduler.setPaused(!allowed)
    }

    private fun isCurrentForegroundSignal(): Boolean =
        foreground && foregroundSignalled.get() && handledLifecycleSignalId == lifecycleSignalId.get()

    private fun requestRefresh(requestedScope: ForegroundDeviceRefreshScope, trigger: RefreshTrigger) {
        if (requestedScope == ForegroundDeviceRefreshScope.None) return
        if (!isCurrentForegroundSignal() || !canRefreshNow()) return
        // While a round runs, a ForegroundReturn request is simply merged into it, and a
        // compensation request sets a single follow-up.
        if (roundJob?.isActive == true) {
            if (trigger == RefreshTrigger.ContextCompensation) {
                pendingForcedRefresh = true
                logger.d(TAG, "round.followUp.pending trigger=$trigger")
            } else logger.d(TAG, "round.merge trigger=$trigger")
            return
        }
        val lastCompletedAt = lastCompletedOrdinaryRoundAtMs
        // For example, with a last completion at 100_000 and a throttle of 10_000, a request at
        // 105_000 is skipped and one at 110_000 runs.
        if (trigger == RefreshTrigger.ForegroundReturn && lastCompletedAt != null &&
            elapsedRealtime() - lastCompletedAt < ordinaryThrottleMs
        ) {
            logger.d(TAG, "round.throttled trigger=$trigger throttleMs=$ordinaryThrottleMs")
            return
        }
        startRound(trigger)
    }

    private fun startRound(trigger: RefreshTrigger) {
        // The id lets handleRoundCompleted ignore completions from rounds that were replaced.
        val id = ++roundId
        roundJob = scope.launch {
            // Synchronized because device jobs may append re-queued handles while the finally
            // block takes its copy.
            val handles = Collections.synchronizedList(mutableListOf<DeviceStatusRefreshHandle>())
            var completed = false
            try {
                val devices = when (val result = deviceRepository.loadDevices()) {
                    is AppResult.Success -> result.data
                    is AppResult.Error -> {
                        logger.w(TAG, "round.devices.failed id=$id", result.throwable)
                        // Returning here still runs finally, with completed false.
                        return@launch
                    }
                }
                // distinctBy keeps the first device for each trimmed id, and blank ids are dropped
                // afterwards. For example, " a", "a" and "" yield one request, for "a". A device
                // whose captureGeneration returns null gets no request.
                val requests = devices.distinctBy { it.deviceId.trim() }
                    .filter { it.deviceId.isNotBlank() }
                    .mapNotNull { device ->
                        val deviceId = device.deviceId.trim()
                        deviceStatusStore.captureGeneration(deviceId)
                            ?.let { DeviceStatusRefreshRequest(deviceId, true, it) }
                    }
                handles += scheduler.enqueue(requests)
                logger.i(TAG, "round.start id=$id trigger=$trigger count=${handles.size}")
                val requestsById = requests.associateBy { it.deviceId }
                // Each device is observed as checking while its request is awaited.
                val deviceJobs = handles.toList().map { handle ->
                    launch {
                        runRoundForDevice(
                            initialHandle = handle,
                            requestsByDeviceId = requestsById,
                            handles = handles,
                            roundId = id,
                        )
                    }
                }
                // If the round job is cancelled, joinAll throws and completed stays false.
                deviceJobs.joinAll()
                completed = true
            } finally {
                // Only an incomplete round cancels its not-yet-started handles; the synchronized
                // copy guards against concurrent appends.
                if (!completed) {
                    synchronized(handles) { handles.toList() }.forEach { it.cancelIfNotStarted() }
                }
                // Sent even on failure, so the loop can clear roundJob and run any pending
                // follow-up.
                events.trySend(Event.RoundCompleted(id, trigger, completed))
            }
        }
    }

    /**
     * Loops until a handle either finishes or is not cancelled before it starts. A handle
     * cancelled before starting is queued again once refresh is allowed, and it is added to the
     * round's handles so the round can cancel it too. singleOrNull returns null for zero or
     * several handles, which ends the wait with false.
     */
    internal suspend fun awaitWithForegroundResume(
        request: DeviceStatusRefreshRequest,
        initialHandle: DeviceStatusRefreshHandle,
        roundHandles: MutableList<DeviceStatusRefreshHandle>,
    ): Boolean {
        var handle = initialHandle
        while (true) {
            val completed = awaitWhileRefreshAllowed(handle)
            if (!handle.wasCancelledBeforeStart) return completed
            // 请求在开始前被暂停取消：等待重新允许刷新后再次入队。
            refreshAllowed.first { it }
            handle = scheduler.enqueue(listOf(request)).singleOrNull() ?: return false
            roundHandles += handle
            logger.d(TAG, "round.device.requeued device=${request.deviceId}")
        }
    }

    private suspend fun awaitWhileRefreshAllowed(
        handle: DeviceStatusRefreshHandle,
    ): Boolean {
        // flatMapLatest cancels the pending await as soon as refresh stops being allowed; the wait
        // then goes on until refresh is allowed again.
        return refreshAllowed.flatMapLatest { allowed ->
            flow { emitWhileRefreshAllowed(allowed, this@ForegroundDeviceStatusRefreshCoordinator, handle) }
        }.first()
    }

    /**
     * Completions from replaced rounds are ignored. Only a completed ForegroundReturn round starts
     * the throttle window.
     */
    private fun handleRoundCompleted(event: Event.RoundCompleted) {
        if (event.roundId != roundId) return
        roundJob = null
        if (event.completed && event.trigger == RefreshTrigger.ForegroundReturn) {
            lastCompletedOrdinaryRoundAtMs = elapsedRealtime()
        }
        logger.i(TAG, "round.complete id=${event.roundId} trigger=${event.trigger} completed=${event.completed} forcedPending=$pendingForcedRefresh")
        // The follow-up runs at once when refresh is possible. Otherwise it becomes
        // compensationPending, to be handled on the next foreground return or the next context
        // change that allows refresh.
        if (pendingForcedRefresh) {
            pendingForcedRefresh = false
            if (isCurrentForegroundSignal() && canRefreshNow()) {
                requestRefresh(ForegroundDeviceRefreshScope.All, RefreshTrigger.ContextCompensation)
            } else compensationPending = true
        }
    }

    /**
     * The defaults are 30 s per request and 10 s between ordinary rounds.
     */
    private companion object {
        private const val TAG = "ForegroundStatusRefresh"
        private const val DEFAULT_REQUEST_TIMEOUT_MS = 30_000L
        private const val ORDINARY_THROTTLE_MS = 10_000L
    }
}
