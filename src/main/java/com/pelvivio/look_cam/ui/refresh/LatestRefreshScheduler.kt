package com.pelvivio.look_cam.ui.refresh

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one load at a time for a page: a new request cancels the one before it, and each run gets a
 * token so that it can check [isLatest] before it applies a result that arrived late.
 */
class LatestRefreshScheduler<T> {
    private val tokens = AtomicLong()
    private var running: Job? = null

    data class Refresh<T>(val token: Long, val value: T)

    /** [onError] hears what [block] threw, unless a newer request has replaced this one. */
    fun submit(
        scope: CoroutineScope,
        value: T,
        onError: (Throwable) -> Unit,
        block: suspend (Refresh<T>) -> Unit,
    ): Job {
        val token = tokens.incrementAndGet()
        running?.cancel()
        return scope.launch {
            try {
                block(Refresh(token, value))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (isLatest(token)) onError(e)
            }
        }.also { running = it }
    }

    fun isLatest(token: Long): Boolean = tokens.get() == token
}
