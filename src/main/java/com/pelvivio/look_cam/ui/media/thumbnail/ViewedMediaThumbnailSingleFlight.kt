/*
 * Serializes suspend blocks per key by hashing each key onto one of a fixed set of mutexes, so
 * different keys may still wait on each other.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ViewedMediaThumbnailSingleFlight(stripeCount: Int = 32) {
    private val stripes = Array(stripeCount.coerceAtLeast(1)) { Mutex() }

    suspend fun <T> run(
        key: String,
        block: suspend () -> T,
    ): T {
        // Masking the sign bit keeps the index non-negative: hash -5 becomes 2147483643, which mod
        // 32 gives 27.
        val index = (key.hashCode() and Int.MAX_VALUE) % stripes.size
        return stripes[index].withLock {
            block()
        }
    }
}
