package com.pelvivio.look_cam.repository.devfile

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each successfully loaded list page for the policy's time, so switching tabs does not ask
 * the camera again; a refresh always asks and replaces the page, and an invalidation (after a
 * delete) drops every page of that device. Downloads and deletes go straight to the delegate.
 */
class CachedDeviceFileRepository(
    private val delegate: DeviceFileRepository,
    private val cachePolicy: RepositoryCachePolicy,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : DeviceFileRepository by delegate {

    private data class PageKey(val deviceId: String, val page: Int, val pageSize: Int)

    private class CachedPage(val page: TfVideoListPage, val loadedAtMs: Long)

    private val pages = ConcurrentHashMap<PageKey, CachedPage>()

    override suspend fun loadTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        pageSize: Int
    ): AppResult<TfVideoListPage> {
        val key = PageKey(deviceId.trim(), page, pageSize)
        val cached = pages[key]
        if (cached != null && nowProvider() - cached.loadedAtMs < cachePolicy.ttlMs) {
            return AppResult.Success(cached.page)
        }
        return refreshTfVideoList(deviceId, password, page, pageSize)
    }

    override suspend fun refreshTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        pageSize: Int
    ): AppResult<TfVideoListPage> {
        val key = PageKey(deviceId.trim(), page, pageSize)
        val result = delegate.refreshTfVideoList(deviceId, password, page, pageSize)
        if (result is AppResult.Success) {
            pages[key] = CachedPage(result.data, nowProvider())
        } else {
            pages.remove(key)
        }
        return result
    }

    override fun invalidateTfVideoList(deviceId: String) {
        val id = deviceId.trim()
        pages.keys.removeAll { it.deviceId == id }
        delegate.invalidateTfVideoList(deviceId)
    }
}
