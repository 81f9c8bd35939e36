package com.pelvivio.look_cam.ui.refresh

/** How long loaded content stays fresh before a page reloads it on its own. */
data class AutoRefreshPolicy(val staleWindowMs: Long)

/**
 * Decides whether a page that comes back into view reloads by itself: when another page marked its
 * data dirty, when it has nothing or an error to show, or when its last successful load is older
 * than the policy's window.
 */
class AutoRefreshGate(private val nowProvider: () -> Long) {
    private var dirty = false
    private var seenVersion = 0L
    private var lastSuccessAtMs: Long? = null

    /** Takes in a mark from [RefreshInvalidationStore.latestFor]; each mark counts once. */
    fun syncDirty(invalidation: RefreshInvalidationStore.Invalidation?) {
        if (invalidation != null && invalidation.version > seenVersion) {
            seenVersion = invalidation.version
            dirty = true
        }
    }

    fun shouldRefresh(policy: AutoRefreshPolicy, hasContent: Boolean, isError: Boolean): Boolean {
        if (dirty || isError || !hasContent) return true
        val lastSuccess = lastSuccessAtMs ?: return true
        return nowProvider() - lastSuccess >= policy.staleWindowMs
    }

    /** A load has started: it answers the marks seen so far. */
    fun markAttempt() {
        dirty = false
    }

    /** A load succeeded: the content is fresh from now on. */
    fun markSuccess() {
        lastSuccessAtMs = nowProvider()
    }
}
