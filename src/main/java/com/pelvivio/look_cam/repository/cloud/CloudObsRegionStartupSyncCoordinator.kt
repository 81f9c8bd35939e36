package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps each camera's cloud storage region reported to the cloud. start() runs at app start, on
 * every return to the foreground and when the time zone changes: after a change of time zone every
 * camera's region is reported again under the new zone (a camera whose user never chose a region
 * follows the zone); otherwise only what was never reported, or has changed, is sent.
 */
class CloudObsRegionStartupSyncCoordinator(
    private val logger: Logger,
    private val deviceLocalDataSource: DeviceLocalDataSource,
    private val cloudRepository: CloudRepository,
    private val onReportedStateUpdated: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val running = AtomicBoolean(false)

    @Volatile
    private var lastSyncedTimeZoneId: String? = null

    /** Starts one sync; a call while one is running is dropped. */
    fun start() {
        if (!running.compareAndSet(false, true)) return
        scope.launch {
            try {
                sync()
            } catch (failure: Exception) {
                logger.w(TAG, "region sync failed", failure)
            } finally {
                running.set(false)
            }
        }
    }

    private suspend fun sync() {
        val timeZoneId = TimeZone.getDefault().id
        val timeZoneChanged = lastSyncedTimeZoneId.let { it != null && it != timeZoneId }
        var allReported = true
        deviceLocalDataSource.readDeviceList().map { it.deviceId }.distinct().forEach { deviceId ->
            val region = cloudRepository.getCloudObsRegion(deviceId)
            val result = if (timeZoneChanged) {
                cloudRepository.syncCloudObsRegionForTimeZoneChange(deviceId, region)
            } else {
                cloudRepository.saveCloudObsRegionIfNeeded(deviceId, region)
            }
            when (result) {
                is AppResult.Success -> if (timeZoneChanged) onReportedStateUpdated(deviceId)
                is AppResult.Error -> {
                    allReported = false
                    logger.w(TAG, "region sync device=$deviceId region=${region.key} code=${result.code}")
                }
            }
        }
        // A zone whose reports did not all go through counts as not synced, so the next start
        // treats it as a change again.
        if (allReported) lastSyncedTimeZoneId = timeZoneId
    }

    private companion object {
        const val TAG = "CloudObsRegionSync"
    }
}
