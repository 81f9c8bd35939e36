/*
 * Tests three refresh pieces on their own. An in-memory invalidation store keeps the latest mark
 * per device and also emits every mark as an event. A gate decides, from a clock lambda and the
 * latest mark it has synced, whether a page should reload. A scheduler cancels a running load when
 * a newer one is submitted. Each test builds its own objects, so no state is shared between tests.
 * The coroutine tests use an unconfined dispatcher, so launched work runs eagerly up to its first
 * suspension.
 */
package com.pelvivio.look_cam.ui.refresh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules pages use to decide when to reload: invalidation marks, the auto-refresh gate, latest-wins loads. */
@OptIn(ExperimentalCoroutinesApi::class)
class RefreshRulesTest {
    @Test
    fun marksReachTheirDeviceAndMarksForAllReachEveryDevice() = runTest(UnconfinedTestDispatcher()) {
        val store = InMemoryRefreshInvalidationStore()
        val events = mutableListOf<RefreshInvalidationStore.Invalidation>()
        // The collector is launched before any mark, so every emitted mark lands in events.
        val collecting = launch { store.refreshEvents.collect { events += it } }

        store.markDirty("cam-a", PageRefreshReason.MutationSucceeded)
        assertEquals(PageRefreshReason.MutationSucceeded, store.latestFor("cam-a")?.reason)
        assertNull(store.latestFor("cam-b"))

        // A blank device id is stored as a mark for all devices. Afterwards it is what cam-b sees,
        // and it also replaces cam-a's own earlier mark.
        store.markDirty(" ", PageRefreshReason.ExternalInvalidation)
        assertEquals(RefreshInvalidationStore.Scope.ALL, store.latestFor("cam-b")?.scope)
        assertEquals(PageRefreshReason.ExternalInvalidation, store.latestFor("cam-a")?.reason)

        store.markDirty("cam-b", PageRefreshReason.SelectionChanged)
        // Asking with a null id returns the latest device-specific mark, which has the
        // shared-device scope.
        assertEquals(RefreshInvalidationStore.Scope.SHARED_DEVICE, store.latestFor(null)?.scope)
        // Three marks give three events in order, and the blank id comes through as an empty
        // string.
        assertEquals(listOf("cam-a", "", "cam-b"), events.map { it.deviceId })
        collecting.cancel()
    }

    @Test
    fun gateReloadsOnANewMarkOnceAndWhenContentIsStale() {
        var now = 0L
        // The clock is read through the lambda, so assigning now later moves the gate's time
        // without rebuilding it.
        val gate = AutoRefreshGate { now }
        val policy = AutoRefreshPolicy(staleWindowMs = 1_000)
        // A gate that has never loaded wants a refresh even when content is present.
        assertTrue(gate.shouldRefresh(policy, hasContent = true, isError = false))

        gate.markAttempt()
        gate.markSuccess()
        // Just after a success, with content, no error and inside the window, there is no reload.
        // Missing content or an error still forces one.
        assertFalse(gate.shouldRefresh(policy, hasContent = true, isError = false))
        assertTrue(gate.shouldRefresh(policy, hasContent = false, isError = false))
        assertTrue(gate.shouldRefresh(policy, hasContent = true, isError = true))

        val store = InMemoryRefreshInvalidationStore()
        store.markDirty("cam-a", PageRefreshReason.MutationSucceeded)
        // Syncing a mark the gate has not seen before arms exactly one reload.
        gate.syncDirty(store.latestFor("cam-a"))
        assertTrue(gate.shouldRefresh(policy, hasContent = true, isError = false))
        gate.markAttempt()
        // After an attempt, syncing the same mark again does not re-arm the gate, so one mark
        // causes one reload.
        gate.syncDirty(store.latestFor("cam-a"))
        assertFalse(gate.shouldRefresh(policy, hasContent = true, isError = false))

        // Success was marked at 0, so at 1000 the elapsed time equals the 1000 ms window and the
        // content already counts as stale.
        now = 1_000
        assertTrue(gate.shouldRefresh(policy, hasContent = true, isError = false))
    }

    @Test
    fun aNewLoadReplacesTheRunningOneAndOnlyTheLatestReportsItsFailure() = runTest(UnconfinedTestDispatcher()) {
        val scheduler = LatestRefreshScheduler<String>()
        val errors = mutableListOf<Throwable>()
        val firstGate = CompletableDeferred<Unit>()
        var firstToken = 0L
        // The first load records its token and suspends on its gate, so it is still running when
        // the second load is submitted.
        val first = scheduler.submit(this, "first", { errors += it }) { refresh ->
            firstToken = refresh.token
            firstGate.await()
        }
        val secondGate = CompletableDeferred<Unit>()
        scheduler.submit(this, "second", { errors += it }) { refresh ->
            assertEquals("second", refresh.value)
            secondGate.await()
            error("load failed")
        }
        // Submitting the second load cancels the first job and retires its token.
        assertTrue(first.isCancelled)
        assertFalse(scheduler.isLatest(firstToken))

        // Releasing the second load lets it throw. Its failure reaches the error callback exactly
        // once, and the cancelled first load adds nothing.
        secondGate.complete(Unit)
        assertEquals(listOf("load failed"), errors.map { it.message })
    }
}
