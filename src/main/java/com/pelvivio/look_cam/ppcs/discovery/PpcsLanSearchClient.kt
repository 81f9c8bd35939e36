package com.pelvivio.look_cam.ppcs.discovery

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Searches the local network in rounds of [roundMs] for up to [durationMs], emitting the devices found so far
 * after each round that found more. [stop] ends a search after its current round.
 */
class PpcsLanSearchClient(
    private val dataSource: PpcsLanSearchDataSource,
) {
    private val stopRequested = AtomicBoolean(false)

    fun search(durationMs: Long = DEFAULT_DURATION_MS, roundMs: Int = DEFAULT_ROUND_MS): Flow<List<PpcsLanSearchDevice>> = flow {
        stopRequested.set(false)
        val found = linkedMapOf<String, PpcsLanSearchDevice>()
        val deadline = System.currentTimeMillis() + durationMs
        do {
            val before = found.size
            dataSource.search(roundMs).forEach { found.putIfAbsent(it.deviceId, it) }
            if (found.size > before) emit(found.values.toList())
        } while (!stopRequested.get() && System.currentTimeMillis() < deadline)
    }

    fun stop() {
        stopRequested.set(true)
    }

    companion object {
        const val DEFAULT_DURATION_MS: Long = 6_000L
        const val DEFAULT_ROUND_MS: Int = 1_000
    }
}
