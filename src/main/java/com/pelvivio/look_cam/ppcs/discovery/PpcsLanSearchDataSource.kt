package com.pelvivio.look_cam.ppcs.discovery

import android.content.Context
import android.net.wifi.WifiManager
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A camera found on the local network: the app's (virtual) id, the SDK's real id and its address. */
data class PpcsLanSearchDevice(val deviceId: String, val realDeviceId: String, val ip: String)

/**
 * Runs one LAN search through the SDK. The phone's Wi-Fi drops multicast and broadcast packets unless a multicast
 * lock is held, so the search holds one while it runs.
 */
class PpcsLanSearchDataSource(
    private val context: Context,
    private val sdk: PpcsBootstrapSdk,
    private val logger: Logger,
) {
    suspend fun search(timeoutMs: Int): List<PpcsLanSearchDevice> = withContext(Dispatchers.IO) {
        if (!sdk.ensureInitialized()) {
            logger.w(TAG, "lanSearch.skip reason=sdkNotInitialized")
            return@withContext emptyList()
        }
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val lock = wifi?.createMulticastLock(TAG)?.apply { setReferenceCounted(false) }
        lock?.acquire()
        try {
            sdk.lanSearch(timeoutMs)
                .mapNotNull { entry ->
                    val realId = entry.substringBefore(',').trim()
                    realId.takeIf { it.isNotEmpty() }?.let {
                        PpcsLanSearchDevice(PpcsIdConverter.realToVirtual(it), it, entry.substringAfter(',', "").trim())
                    }
                }
                .distinctBy { it.deviceId }
                .also { logger.i(TAG, "lanSearch.complete count=${it.size} timeoutMs=$timeoutMs") }
        } finally {
            lock?.release()
        }
    }

    private companion object {
        const val TAG = "PpcsLanSearch"
    }
}
