package com.pelvivio.look_cam.repository.cache

/**
 * How long the Cached*Repository wrappers keep a loaded result before a plain load goes to the
 * source again; a refresh always goes to the source.
 */
data class RepositoryCachePolicy(
    val ttlMs: Long,
) {
    companion object {
        val Default = RepositoryCachePolicy(ttlMs = 60_000L)
    }
}
