package com.pelvivio.look_cam.ui.common

import java.util.concurrent.atomic.AtomicBoolean

class SingleFlightAction {
    private val acquired = AtomicBoolean(false)

    /**
     * Only the first caller wins until release(); others get false without blocking.
     */
    fun tryAcquire(): Boolean = acquired.compareAndSet(false, true)

    fun release() {
        acquired.set(false)
    }
}
