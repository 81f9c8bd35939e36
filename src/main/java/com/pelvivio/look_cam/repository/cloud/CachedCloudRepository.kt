/*
 * Wraps a CloudRepository so that reads are served from memory for the policy's ttl after a
 * successful load, while every method not overridden here passes straight to the delegate through
 * Kotlin delegation. Plain loads go through cached, which returns a kept value younger than ttlMs
 * or falls through to fresh. Refresh methods call fresh directly, which always asks the delegate
 * and stores only successes. Changes go through changing, which on success drops the device's
 * whole entry map via invalidateCloudDevice, so the next read of any kind reloads. Errors are
 * never stored, so a failed load is tried again on the next call.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps successful loads (device info, plan, rulers, file pages, order history, prices) per device
 * for the policy's time; refreshes always go to the delegate and replace what is kept. Anything
 * that changes a device in the cloud drops all that is kept for it.
 */
class CachedCloudRepository(
    private val delegate: CloudRepository,
    private val cachePolicy: RepositoryCachePolicy,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : CloudRepository by delegate {

    // value is Any? so one map can hold results of different types; cached casts it back, so each
    // key must only ever be written by a load of one result type.
    private class Entry(val value: Any?, val storedAt: Long)

    /** Keyed by device id, then by what was loaded. */
    private val entries = ConcurrentHashMap<String, ConcurrentHashMap<String, Entry>>()

    // Device info and plan have no refresh here, so they reload only once the ttl has run out or
    // the device was invalidated.
    override suspend fun getCloudDeviceInfo(deviceId: String) = cached(deviceId, "info") { delegate.getCloudDeviceInfo(deviceId) }

    override suspend fun getCloudIndex(deviceId: String) = cached(deviceId, "index") { delegate.getCloudIndex(deviceId) }

    // The day is part of the key, so each day's ruler is kept and expires on its own.
    override suspend fun loadCloudRuler(deviceId: String, day: String) =
        cached(deviceId, "ruler:$day") { delegate.loadCloudRuler(deviceId, day) }

    // Writes the same key as loadCloudRuler, so a refresh also renews what later plain loads
    // return.
    override suspend fun refreshCloudRuler(deviceId: String, day: String) =
        fresh(deviceId, "ruler:$day") { delegate.refreshCloudRuler(deviceId, day) }

    // Page and limit are in the key: page 2 with limit 20 is stored as files:<day>:2:20 and does
    // not answer the same page asked for with limit 50.
    override suspend fun loadCloudFileList(deviceId: String, day: String, page: Int, limit: Int) =
        cached(deviceId, "files:$day:$page:$limit") { delegate.loadCloudFileList(deviceId, day, page, limit) }

    override suspend fun refreshCloudFileList(deviceId: String, day: String, page: Int, limit: Int) =
        fresh(deviceId, "files:$day:$page:$limit") { delegate.refreshCloudFileList(deviceId, day, page, limit) }

    override suspend fun loadCloudServiceHistory(deviceId: String) =
        cached(deviceId, "history") { delegate.loadCloudServiceHistory(deviceId) }

    override suspend fun refreshCloudServiceHistory(deviceId: String) =
        fresh(deviceId, "history") { delegate.refreshCloudServiceHistory(deviceId) }

    // The list on sale follows the locale's price type, so each type is kept apart.
    override suspend fun loadCloudServicePriceList(deviceId: String) =
        cached(deviceId, "prices:${CloudPaymentConfig.cloudPriceType()}") { delegate.loadCloudServicePriceList(deviceId) }

    // A delete makes the ruler, file pages and other kept data of the device stale, so success
    // drops them all; a failed delete leaves the cache as it was.
    override suspend fun deleteCloudFiles(deviceId: String, beginTime: String, endTime: String) =
        changing(deviceId) { delegate.deleteCloudFiles(deviceId, beginTime, endTime) }

    override suspend fun deleteAllCloudFiles(deviceId: String) = changing(deviceId) { delegate.deleteAllCloudFiles(deviceId) }

    // Only a successful order clears the device's entries; a refused order keeps them.
    override suspend fun createCloudOrder(deviceId: String, serviceId: String, payType: CloudPayType) =
        changing(deviceId) { delegate.createCloudOrder(deviceId, serviceId, payType) }

    override suspend fun confirmPayPalCloudOrder(deviceId: String, orderId: String, payPalOrderId: String) =
        changing(deviceId) { delegate.confirmPayPalCloudOrder(deviceId, orderId, payPalOrderId) }

    override suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean) =
        changing(deviceId) { delegate.setCloudUploadEnabled(deviceId, enabled) }

    override suspend fun saveCloudObsRegion(deviceId: String, region: CloudObsRegion) =
        changing(deviceId) { delegate.saveCloudObsRegion(deviceId, region) }

    override suspend fun saveCloudObsRegionIfNeeded(deviceId: String, region: CloudObsRegion) =
        changing(deviceId) { delegate.saveCloudObsRegionIfNeeded(deviceId, region) }

    override suspend fun syncCloudObsRegionForTimeZoneChange(deviceId: String, region: CloudObsRegion) =
        changing(deviceId) { delegate.syncCloudObsRegionForTimeZoneChange(deviceId, region) }

    // Removes the whole per-device map, then passes the call on so the delegate can drop whatever
    // it keeps too.
    override fun invalidateCloudDevice(deviceId: String) {
        entries.remove(deviceId)
        delegate.invalidateCloudDevice(deviceId)
    }

    private suspend fun <T> cached(deviceId: String, key: String, load: suspend () -> AppResult<T>): AppResult<T> {
        val entry = entries[deviceId]?.get(key)
        // With ttlMs 60000, an entry stored at 1000 is served up to 60999 and reloaded at 61000.
        if (entry != null && nowProvider() - entry.storedAt < cachePolicy.ttlMs) {
            // Unchecked: the cast relies on the key having been written by a load of the same T.
            @Suppress("UNCHECKED_CAST")
            return AppResult.Success(entry.value as T)
        }
        return fresh(deviceId, key, load)
    }

    private suspend fun <T> fresh(deviceId: String, key: String, load: suspend () -> AppResult<T>): AppResult<T> {
        val result = load()
        if (result is AppResult.Success) {
            // The time is taken after the load returns. getOrPut on the concurrent map inserts the
            // per-device map once even when two loads race, and of two racing loads the later
            // write wins the key.
            entries.getOrPut(deviceId) { ConcurrentHashMap() }[key] = Entry(result.data, nowProvider())
        }
        return result
    }

    private suspend fun <T> changing(deviceId: String, change: suspend () -> AppResult<T>): AppResult<T> {
        val result = change()
        if (result is AppResult.Success) invalidateCloudDevice(deviceId)
        return result
    }
}
