package com.pelvivio.look_cam.ui.common

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job

class SingleFlightAction {
    private val acquired = AtomicBoolean(false)

    @Volatile
    private var job: Job? = null

    /** Tells this action's events apart from another entry's, e.g. its download progress. */
    val instanceId: Long = nextInstanceId.incrementAndGet()

    /**
     * Only the first caller wins until release(); others get false without blocking.
     */
    fun tryAcquire(): Boolean = acquired.compareAndSet(false, true)

    fun release() {
        acquired.set(false)
    }

    /** Stops the run started by [launchSingleFlight], if any, and frees the action. */
    fun cancel() {
        job?.cancel()
        job = null
        release()
    }

    internal fun attach(job: Job) {
        this.job = job
    }

    private companion object {
        val nextInstanceId = AtomicLong()
    }
}
