package com.pelvivio.look_cam.repository.message

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each loaded page for the policy's time, so coming back to the tab does not ask the server
 * again. A refresh always asks; refreshing a camera's first page drops its other pages, since new
 * messages push the older ones further down.
 */
class CachedMessageRepository(
    private val delegate: MessageRepository,
    private val cachePolicy: RepositoryCachePolicy,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : MessageRepository {

    private data class PageKey(val deviceId: String, val page: Int, val pageSize: Int)

    private class CachedPage(val page: AlarmMessagePage, val loadedAtMs: Long)

    private val pages = ConcurrentHashMap<PageKey, CachedPage>()

    override suspend fun loadMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage> {
        val cached = pages[PageKey(deviceId.trim(), page, pageSize)]
        if (cached != null && nowProvider() - cached.loadedAtMs < cachePolicy.ttlMs) {
            return AppResult.Success(cached.page)
        }
        return refreshMessages(deviceId, page, pageSize)
    }

    override suspend fun refreshMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage> {
        val key = PageKey(deviceId.trim(), page, pageSize)
        val result = delegate.refreshMessages(deviceId, page, pageSize)
        if (page == 1) pages.keys.removeAll { it.deviceId == key.deviceId }
        if (result is AppResult.Success) pages[key] = CachedPage(result.data, nowProvider()) else pages.remove(key)
        return result
    }
}
