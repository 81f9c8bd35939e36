package com.pelvivio.look_cam.ui.refresh

/** Why a page reloads; also recorded with an invalidation so other pages know what changed. */
enum class PageRefreshReason {
    Initial,
    Resume,
    PullToRefresh,
    RetryError,
    SelectionChanged,
    MutationSucceeded,
    ExternalInvalidation,
    NetworkRestored,
}
