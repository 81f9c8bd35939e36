package com.pelvivio.look_cam.push

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.repository.device.DeviceListChangeListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the message server's registration of this app in step with its push token and its saved
 * cameras: registers when the token is new or changed, or when cameras were saved or deleted, and
 * sends nothing when the server already has exactly that. A failed registration is tried again on
 * the next [start] (the app coming to the foreground).
 *
 * No push service SDK is in the app: until one hands over a token through [onNewToken], a token
 * made once per installation stands in for it.
 */
class PushCoordinator(
    private val context: Context,
    private val logger: Logger,
    private val tokenStore: PushTokenStore,
    private val pushRepository: PushRepository,
    private val preferencesLocalDataSource: DeviceLocalDataSource,
    private val oemId: Int,
    private val isDebug: Boolean,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : DeviceListChangeListener {
    private val mutex = Mutex()

    fun start(): Job = scope.launch { syncRegistration(force = false) }

    /**
     * The More tab's push diagnostics: registers the token and the cameras now, even when the
     * server already has them, and answers what the server said. Off the caller's thread: the
     * saved cameras come from the database.
     */
    suspend fun checkRegistration(): AppResult<Unit> = withContext(Dispatchers.IO) { syncRegistration(force = true) }

    /** The push service's token changed. */
    fun onNewToken(token: String): Job {
        tokenStore.saveToken(token.trim())
        return start()
    }

    override fun onDeviceAdded(deviceId: String, pushNotificationsEnabled: Boolean) {
        tokenStore.setPushDisabled(deviceId, disabled = !pushNotificationsEnabled)
        start()
    }

    override fun onDeviceRemoved(deviceId: String) {
        tokenStore.setPushDisabled(deviceId, disabled = false)
        start()
    }

    private suspend fun syncRegistration(force: Boolean): AppResult<Unit> = mutex.withLock {
        val token = tokenStore.getToken() ?: "$STAND_IN_TOKEN_PREFIX${UUID.randomUUID()}".also(tokenStore::saveToken)
        val disabled = tokenStore.getPushDisabledDeviceIds()
        val deviceIds = preferencesLocalDataSource.readDeviceList().map { it.deviceId }.filterNot { it in disabled }.toSet()
        val wanted = PushRegistration(token, deviceIds)
        if (!force && tokenStore.getRegistration() == wanted) return@withLock AppResult.Success(Unit)
        // The whole token reaches the log only in debug builds.
        val tokenLabel = if (isDebug) token else "${token.take(8)}…"
        val result = pushRepository.register(token, context.packageName, deviceIds.sorted())
        when (result) {
            is AppResult.Success -> {
                tokenStore.saveRegistration(wanted)
                logger.i(TAG, "push.registered oem=$oemId token=$tokenLabel devices=${deviceIds.size}")
            }
            is AppResult.Error -> logger.w(TAG, "push.register.failed oem=$oemId token=$tokenLabel code=${result.code}")
        }
        result
    }

    private companion object {
        const val TAG = "PushCoordinator"
        const val STAND_IN_TOKEN_PREFIX = "local-"
    }
}
