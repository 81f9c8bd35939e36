package com.pelvivio.look_cam.ui.refresh

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Lets one page tell the others that their data went stale (a download finished, a file was
 * deleted). Pages read the latest mark for their device when they come back, and may follow
 * [refreshEvents] while shown.
 */
interface RefreshInvalidationStore {
    val refreshEvents: SharedFlow<Invalidation>

    /** A null or blank [deviceId] invalidates every device. */
    fun markDirty(deviceId: String?, reason: PageRefreshReason)

    /**
     * The newest mark that concerns [deviceId]: its own or one for every device. A null
     * [deviceId] (a page over all devices) is concerned by every mark.
     */
    fun latestFor(deviceId: String?): Invalidation?

    enum class Scope {
        /** Every device. */
        ALL,

        /** One device's data changed. */
        DEVICE,

        /** The device chosen across pages changed to [Invalidation.deviceId]. */
        SHARED_DEVICE,
    }

    /** [version] grows with every mark, so a page can tell a mark it has already seen. */
    data class Invalidation(
        val scope: Scope,
        val deviceId: String,
        val reason: PageRefreshReason,
        val version: Long,
    )
}

class InMemoryRefreshInvalidationStore : RefreshInvalidationStore {
    private val versions = AtomicLong()
    private val latestByDevice = mutableMapOf<String, RefreshInvalidationStore.Invalidation>()
    private var latestForAll: RefreshInvalidationStore.Invalidation? = null
    private var latest: RefreshInvalidationStore.Invalidation? = null
    private val events = MutableSharedFlow<RefreshInvalidationStore.Invalidation>(extraBufferCapacity = EVENT_BUFFER)

    override val refreshEvents: SharedFlow<RefreshInvalidationStore.Invalidation> = events.asSharedFlow()

    override fun markDirty(deviceId: String?, reason: PageRefreshReason) {
        val id = deviceId?.trim().orEmpty()
        val scope = when {
            id.isEmpty() -> RefreshInvalidationStore.Scope.ALL
            reason == PageRefreshReason.SelectionChanged -> RefreshInvalidationStore.Scope.SHARED_DEVICE
            else -> RefreshInvalidationStore.Scope.DEVICE
        }
        val mark = synchronized(this) {
            RefreshInvalidationStore.Invalidation(scope, id, reason, versions.incrementAndGet()).also {
                if (id.isEmpty()) latestForAll = it else latestByDevice[id] = it
                latest = it
            }
        }
        events.tryEmit(mark)
    }

    override fun latestFor(deviceId: String?): RefreshInvalidationStore.Invalidation? = synchronized(this) {
        val id = deviceId?.trim().orEmpty()
        if (id.isEmpty()) return latest
        listOfNotNull(latestByDevice[id], latestForAll).maxByOrNull { it.version }
    }

    private companion object {
        const val EVENT_BUFFER = 16
    }
}
