/*
 * Checks that a SingleFlightAction admits one launched run at a time. While a run is active,
 * launchSingleFlight returns null and runs nothing; once the run completes, is cancelled, or fails
 * inside launchSingleFlightCatching, a new launch returns a Job again. UnconfinedTestDispatcher
 * runs each launched block at once up to its first suspension, so counts and error lists are
 * already updated when the next line asserts.
 */
package com.pelvivio.look_cam.ui.common

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A single-flight action lets one run at a time and is free again once that run ends or is cancelled. */
@OptIn(ExperimentalCoroutinesApi::class)
class SingleFlightTest {
    @Test
    fun aSecondRunIsRefusedWhileOneIsActive() = runTest(UnconfinedTestDispatcher()) {
        val action = SingleFlightAction()
        val gate = CompletableDeferred<Unit>()
        var runs = 0
        // The first block suspends on gate, which keeps the action busy for the two launches that
        // follow.
        assertNotNull(launchSingleFlight(this, action) { runs++; gate.await() })
        assertNull(launchSingleFlight(this, action) { runs++ })
        assertNull(launchSingleFlight(this, action) { runs++ })

        gate.complete(Unit)
        assertNotNull(launchSingleFlight(this, action) { runs++ })
        // 2 counts the first run and the one launched after the gate opened; the two refused
        // blocks never ran.
        assertEquals(2, runs)
    }

    @Test
    fun cancelStopsTheRunAndFreesTheAction() = runTest(UnconfinedTestDispatcher()) {
        val action = SingleFlightAction()
        val running = launchSingleFlight(this, action) { CompletableDeferred<Unit>().await() }
        // The run is cancelled through the action, not through the returned Job, and the Job still
        // reports isCancelled.
        action.cancel()
        assertTrue(running!!.isCancelled)
        assertNotNull(launchSingleFlight(this, action) {})
    }

    @Test
    fun catchingVariantReportsAFailureAndFreesTheAction() = runTest(UnconfinedTestDispatcher()) {
        val action = SingleFlightAction()
        val errors = mutableListOf<String?>()
        // error() throws IllegalStateException, which reaches the handler; the handler records its
        // message.
        launchSingleFlightCatching(this, action, { errors += it.message }) { error("refresh failed") }
        assertEquals(listOf("refresh failed"), errors)
        assertNotNull(launchSingleFlight(this, action) {})
    }
}
