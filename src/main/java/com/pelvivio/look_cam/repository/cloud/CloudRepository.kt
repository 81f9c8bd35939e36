/*
 * Declares the cloud recording operations used by the app: device info and storage region,
 * recording index, per-day ruler segments and file pages, signed playback and file URLs, deletion,
 * service orders and payment, upload switching, and local downloads. Most calls are suspend
 * functions returning AppResult, while the region getter and the downloaded-file helpers are plain
 * synchronous calls. The refresh methods and the time-zone region sync have default bodies that
 * hand off to their load or save counterparts, so unless an implementation overrides them they
 * behave the same.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.result.AppResult

/**
 * 定义云录制数据组装边界。
 */
interface CloudRepository {
    suspend fun getCloudDeviceInfo(deviceId: String): AppResult<CloudDeviceInfo>

    fun getCloudObsRegion(deviceId: String): CloudObsRegion

    suspend fun getCloudIndex(deviceId: String): AppResult<CloudIndexInfo>

    suspend fun loadCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>>

    /**
     * Without an override, a refresh sends the same call as loadCloudRuler with identical
     * arguments, so it gets whatever result a load would.
     */
    suspend fun refreshCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>> =
        loadCloudRuler(deviceId, day)

    suspend fun loadCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int
    ): AppResult<CloudFilePage>

    suspend fun refreshCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int
    ): AppResult<CloudFilePage> = loadCloudFileList(deviceId, day, page, limit)

    suspend fun loadCloudPlaybackSignedUrls(
        deviceId: String,
        beginTime: String
    ): AppResult<List<CloudPlaySignedItem>>

    suspend fun getCloudFileSignedUrl(
        deviceId: String,
        fileId: Int
    ): AppResult<CloudSignedUrl>

    suspend fun deleteCloudFiles(
        deviceId: String,
        beginTime: String,
        endTime: String
    ): AppResult<Unit>

    suspend fun deleteAllCloudFiles(deviceId: String): AppResult<Unit>

    suspend fun loadCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>>

    suspend fun refreshCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> =
        loadCloudServiceHistory(deviceId)

    suspend fun loadCloudServicePriceList(deviceId: String): AppResult<CloudServicePriceList>

    suspend fun createCloudOrder(
        deviceId: String,
        serviceId: String,
        payType: CloudPayType
    ): AppResult<CloudOrderCreated>

    suspend fun queryCloudOrder(deviceId: String, orderId: String): AppResult<CloudOrderStatus>

    suspend fun confirmPayPalCloudOrder(
        deviceId: String,
        orderId: String,
        payPalOrderId: String
    ): AppResult<Unit>

    suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean): AppResult<Unit>

    /**
     * isCanceled is a function the implementation may call repeatedly to check for cancellation,
     * and onUpdate receives Downloading or Processing updates; the success value is a String.
     */
    suspend fun downloadCloudVideo(
        deviceId: String,
        fileId: Int,
        displayName: String,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onUpdate: (CloudDownloadUpdate) -> Unit
    ): AppResult<String>

    fun listDownloadedCloudVideos(deviceId: String): List<DownloadedCloudVideo>

    fun getDownloadedCloudVideoPath(deviceId: String, fileId: Int): String

    fun deleteDownloadedCloudVideo(deviceId: String, fileId: Int): Boolean

    suspend fun saveCloudObsRegion(
        deviceId: String,
        region: CloudObsRegion
    ): AppResult<Unit>

    suspend fun saveCloudObsRegionIfNeeded(
        deviceId: String,
        region: CloudObsRegion
    ): AppResult<Unit>

    /**
     * The default saves unconditionally through saveCloudObsRegion, not
     * saveCloudObsRegionIfNeeded.
     */
    suspend fun syncCloudObsRegionForTimeZoneChange(
        deviceId: String,
        region: CloudObsRegion
    ): AppResult<Unit> = saveCloudObsRegion(deviceId, region)

    /**
     * The default does nothing, so implementations without per-device state need not override it.
     */
    fun invalidateCloudDevice(deviceId: String) = Unit
}
