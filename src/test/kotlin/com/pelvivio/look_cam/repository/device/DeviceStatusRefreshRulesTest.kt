/*
 * Tests the device status refresh path end to end. An `OrderedDeviceStatusRefreshScheduler` with a
 * single worker drives a `CachingDeviceRepository`, which sends checks to the fake
 * `CheckingRepository` and records results in a `DeviceStatusStoreImpl`. The caching repository
 * and the store both read the same mutable `now` through lambdas, so advancing it ages cached
 * results for both at once. The first test covers queue order under pause, resume and cancel. The
 * second covers shared loads, cache hits, rejection of older snapshots and generation checks after
 * a clear.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ui.device.NoOpDeviceViewModelLogger
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The status refresh rules, through DeviceStatusStoreImpl and the scheduler as ServiceLocator wires them. */
class DeviceStatusRefreshRulesTest {
    private val logger = NoOpDeviceViewModelLogger
    /**
     * A mutable clock read through `{ now }` lambdas rather than copied, so a later `now += 1_000`
     * is seen by the repository and the store alike.
     */
    private var now = 100_000L

    /** A camera list whose checks report Online and remember the order they ran in. */
    private class CheckingRepository(private val gate: CompletableDeferred<Unit>? = null) : DeviceRepository {
        /**
         * Device ids in the order their checks finished; synchronized because checks can append
         * concurrently.
         */
        val checked: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Counts calls that reached this delegate, including those still waiting on the gate, so
         * it shows how many real loads the caching layer started.
         */
        val loads = AtomicInteger()
        override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
            // Counted before the gate, so a call blocked on the gate is already visible in
            // `loads`.
            loads.incrementAndGet()
            gate?.await()
            checked += deviceId
            return AppResult.Success(DeviceStatusSnapshot(status = DeviceStatus.Online))
        }
        override suspend fun loadDevices(): AppResult<List<Device>> = TODO()
        override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> = TODO()
        override suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit> = TODO()
        override suspend fun importLanDevice(scanResult: LanSearchDevice, disablePushNotificationsByDefault: Boolean): AppResult<Device> = TODO()
        override suspend fun updateDevice(deviceId: String, alias: String, password: String): AppResult<Unit> = TODO()
        override suspend fun updateDeviceConnectionInfo(oldDeviceId: String, newDeviceId: String, alias: String, password: String): AppResult<Unit> = TODO()
        override suspend fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): AppResult<Unit> = TODO()
        override suspend fun deleteDevice(deviceId: String): AppResult<Unit> = TODO()
        override suspend fun deleteAllDevices(): AppResult<Unit> = TODO()
    }

    /**
     * Builds the repository under test on the shared clock; the caller passes the store so it can
     * also inspect that same store directly.
     */
    private fun caching(delegate: DeviceRepository, store: DeviceStatusStore) =
        CachingDeviceRepository(delegate = delegate, logger = logger, nowProvider = { now }, deviceStatusStore = store)

    @Test
    fun requestsRunInOrderOnlyWhileIntakeIsOpen() = runBlocking {
        val delegate = CheckingRepository()
        val repository = caching(delegate, DeviceStatusStoreImpl(logger, nowProvider = { now }))
        // With one worker, requests run strictly one after another, so `checked` reflects queue
        // order rather than a race between workers.
        val scheduler = OrderedDeviceStatusRefreshScheduler(repository = repository, logger = logger, workerCount = 1, owner = "test")

        // Paused (the app went to the background): queued requests wait.
        scheduler.setPaused(true)
        // Enqueued as C, A, B on purpose: the later assertion expects exactly this order, which
        // shows the queue keeps insertion order and does not sort by id.
        val handles = scheduler.enqueue(listOf("C", "A", "B").map { DeviceStatusRefreshRequest(it, forceRefresh = true) })
        // Gives the worker time to start anything it wrongly would while paused.
        delay(200)
        assertTrue(delegate.checked.isEmpty())
        // Queued but unstarted requests already count as refreshing; compared as a set, so order
        // is not checked here.
        assertEquals(setOf("A", "B", "C"), scheduler.refreshingDeviceIds.value)

        scheduler.setPaused(false)
        // The timeout turns a queue that never resumes into a failure instead of a hung test.
        withTimeout(5_000) { handles.forEach { assertTrue(it.await() is AppResult.Success) } }
        assertEquals(listOf("C", "A", "B"), delegate.checked)
        // The scheduler's result reached the caching repository's observed statuses, not just the
        // delegate.
        assertEquals(DeviceStatus.Online, repository.observedStatuses.value["A"]?.status)

        // Going to the background again drops what has not started.
        scheduler.setPaused(true)
        // Enqueued while paused, so D cannot start before `pauseAndCancelPending` runs.
        val dropped = scheduler.enqueue(listOf(DeviceStatusRefreshRequest("D", forceRefresh = true))).single()
        scheduler.pauseAndCancelPending()
        // A cancelled request still completes its handle, with an Error, so awaiting it returns
        // rather than hanging.
        assertTrue(withTimeout(5_000) { dropped.await() } is AppResult.Error)
        assertTrue(dropped.wasCancelledBeforeStart)
        assertFalse("D" in delegate.checked)
        scheduler.close()
    }

    @Test
    fun aFreshResultIsSharedAndNotOverwrittenByAnOlderOne() = runBlocking {
        // Held closed until both concurrent checks have started, so the second one arrives while
        // the first load is still in flight.
        val gate = CompletableDeferred<Unit>()
        val delegate = CheckingRepository(gate)
        val store = DeviceStatusStoreImpl(logger, nowProvider = { now })
        val repository = caching(delegate, store)

        // Two checks at once share one load.
        val first = async { repository.checkDeviceStatus("A") }
        val second = async { repository.checkDeviceStatus("A") }
        // `runBlocking` is single-threaded: this delay is what lets both `async` blocks run until
        // they suspend on the gate or on the shared load.
        delay(200)
        gate.complete(Unit)
        assertTrue(first.await() is AppResult.Success && second.await() is AppResult.Success)
        // One delegate load for two callers shows that the second call joined the first load.
        assertEquals(1, delegate.loads.get())

        // While fresh, the result is served from the store without a new load.
        now += 1_000
        val cached = repository.checkDeviceStatusWithSource("A") as AppResult.Success
        assertEquals(DeviceStatusCheckSource.Cache, cached.data.source)
        assertEquals(1, delegate.loads.get())

        // An older snapshot never replaces a newer one.
        val stampedAt = store.peek("A")!!.statusUpdatedAtMs
        store.record("A", DeviceStatusSnapshot(status = DeviceStatus.Offline, statusUpdatedAtMs = stampedAt - 1))
        assertEquals(DeviceStatus.Online, store.peek("A")?.status)

        // A result taken before the camera was cleared arrives too late and is dropped.
        val generation = store.captureGeneration("A")
        store.clear("A")
        assertFalse(store.record("A", DeviceStatusSnapshot(status = DeviceStatus.Online, statusUpdatedAtMs = now), generation))
        assertEquals(null, store.peek("A"))
        store.close()
    }
}
