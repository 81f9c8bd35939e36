/*
 * Reads and writes a camera's Wi-Fi settings over a PPCS session, then waits for the camera to
 * come back after a change. loadWifiConfig and configureWifi each run one leased config-session
 * block through the shared lease-retry helpers, send typed commands through the session manager
 * and map each outcome to an AppResult. loadWifiConfig runs two commands in order, device info and
 * then the Wi-Fi scan. awaitDeviceReconnect polls the session state until it can acquire a fresh
 * config session, fails, or reaches 60 seconds. Saved Wi-Fi passwords are passed through to
 * WifiPasswordStore, keyed by SSID.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.prefs.WifiPasswordStore
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsSearchWifiListRequest
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsSearchWifiListResponse
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsSetWifiRequest
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsWifiListItemResponse
import com.pelvivio.look_cam.ppcs.protocol.wifi.searchWifiListLogged
import com.pelvivio.look_cam.ppcs.protocol.wifi.setWifiLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * isApModeWifi defaults to always false, so in DeviceAp mode the reconnect loop treats the phone
 * as having left the device's access point on its first pass.
 */
class PpcsWifiConfigRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
    private val wifiPasswordStore: WifiPasswordStore,
    private val isApModeWifi: () -> Boolean = { false },
) : BaseRepository(), WifiConfigRepository {

    override suspend fun loadWifiConfig(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode,
    ): AppResult<WifiConfigState> {
        // Trimming makes a whitespace-only id fail the blank check, and all logging and session
        // calls use the trimmed id.
        val targetId = deviceId.trim()
        if (targetId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        logConfigReadStart(logger, TAG, "wifi.load", targetId)
        val result = safeCallResult {
            withConfigReadLeaseRetry(
                sessionManager,
                logger,
                TAG,
                "wifi.load",
                targetId,
                password,
                connectionMode.lanSearch(),
                ::mapConnectFailure,
            ) {
                val operationFailed = UiText.Resource(R.string.global_operation_failed)
                // Device info is fetched first because the connected SSID comes from it, and the
                // scan is sent only if this step succeeds.
                val deviceInfoResult = sessionManager.getDevInfoLogged(
                    logger,
                    TAG,
                    "wifi.load.deviceInfo",
                    targetId,
                    PpcsGetDevInfoRequest(),
                )
                when (deviceInfoResult) {
                    is PpcsTypedCommandResult.Success -> {
                        // The cast assumes a Success here carries a PpcsGetDevInfoResponse; any
                        // other payload type would throw ClassCastException.
                        val deviceInfo = deviceInfoResult.value as PpcsGetDevInfoResponse
                        val wifiListResult = sessionManager.searchWifiListLogged(
                            logger,
                            TAG,
                            "wifi.load.wifiList",
                            targetId,
                            PpcsSearchWifiListRequest(),
                        )
                        when (wifiListResult) {
                            is PpcsTypedCommandResult.Success -> {
                                val wifiListResponse = wifiListResult.value as PpcsSearchWifiListResponse
                                // The raw scan list is deduplicated and ends with one blank
                                // manual-entry item, so items is never empty even when the scan
                                // returns nothing.
                                val items = mapWifiItems(wifiListResponse.items)
                                logger.d(
                                    TAG,
                                    "config.read.summary op=wifi.load device=$targetId connectedSsidLen=${deviceInfo.wifiSsid.length} wifiCount=${items.size}",
                                )
                                AppResult.Success(
                                    WifiConfigState(
                                        connectedSsid = deviceInfo.wifiSsid,
                                        items = items,
                                    ),
                                )
                            }
                            // NotConnected and Timeout carry code 48103, while a decode failure
                            // has no code, so callers can tell a transport failure from a bad
                            // reply.
                            PpcsTypedCommandResult.NotConnected,
                            PpcsTypedCommandResult.Timeout,
                            -> AppResult.Error(
                                code = 48103,
                                message = operationFailed,
                            )
                            is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(
                                message = operationFailed,
                            )
                        }
                    }
                    // The device-info step uses the same mapping as the scan step, so an error
                    // result does not show which of the two commands failed.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout,
                    -> AppResult.Error(
                        code = 48103,
                        message = operationFailed,
                    )
                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(
                        message = operationFailed,
                    )
                }
            }
        }
        // Only the SSID length and the item count reach the log, never the SSID text.
        when (result) {
            is AppResult.Success -> logConfigReadComplete(logger, TAG, "wifi.load", targetId, "connectedSsidLen=${result.data.connectedSsid.length} wifiCount=${result.data.items.size}")
            is AppResult.Error -> logConfigReadFailed(logger, TAG, "wifi.load", targetId, result)
        }
        return result
    }

    override suspend fun configureWifi(
        deviceId: String,
        password: String,
        ssid: String,
        wifiPassword: String,
        connectionMode: WifiConfigConnectionMode,
    ): AppResult<Unit> {
        val targetId = deviceId.trim()
        if (targetId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        logConfigWriteStart(logger, TAG, "wifi.configure", targetId)
        val result = safeCallResult {
            withConfigWriteLeaseRetry(
                sessionManager,
                logger,
                TAG,
                "wifi.configure",
                targetId,
                password,
                connectionMode.lanSearch(),
                ::mapConnectFailure,
            ) {
                // Every non-Success outcome, including timeout and decode failure, becomes the
                // same generic error with no code.
                when (
                    sessionManager.setWifiLogged(
                        logger,
                        TAG,
                        "wifi.configure.setWifi",
                        targetId,
                        PpcsSetWifiRequest(ssid, wifiPassword),
                    )
                ) {
                    is PpcsTypedCommandResult.Success -> AppResult.Success(Unit)
                    else -> AppResult.Error(
                        message = UiText.Resource(R.string.global_operation_failed),
                    )
                }
            }
        }
        // Only the SSID length is logged, and the Wi-Fi password is never written to the log.
        when (result) {
            is AppResult.Success -> logConfigWriteComplete(logger, TAG, "wifi.configure", targetId, "ssidLen=${ssid.length}")
            is AppResult.Error -> logConfigWriteFailed(logger, TAG, "wifi.configure", targetId, result)
        }
        return result
    }

    override suspend fun awaitDeviceReconnect(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode,
    ): AppResult<Unit> {
        val targetId = deviceId.trim()
        if (targetId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        // completed is set only on a successful reacquire and decides whether the finally block
        // releases the config session.
        var completed = false
        var observedConnectionInterrupt = false
        var releasedStaleSession = false
        // Modes other than DeviceAp start as already off the access point, so the AP check below
        // never runs for them.
        var phoneLeftDeviceAp = connectionMode != WifiConfigConnectionMode.DeviceAp
        return try {
            withTimeout(60000L) {
                while (true) {
                    // Once it becomes true, the AP-exit flag stays true for the rest of the wait.
                    if (!phoneLeftDeviceAp && !isApModeWifi()) {
                        phoneLeftDeviceAp = true
                        logger.i(TAG, "wifi.reconnect.observedApExit device=$targetId")
                    }
                    // Terminal connect states end the wait at once, and LoggedIn changes nothing.
                    // Any other state marks an interrupt, and that flag is never cleared.
                    when (val currentState = sessionManager.state(targetId).value) {
                        PpcsSessionState.PasswordError,
                        PpcsSessionState.ConnectOver,
                        PpcsSessionState.InvalidId,
                        PpcsSessionState.Denied,
                        -> {
                            logger.w(TAG, "wifi.reconnect.failed device=$targetId state=$currentState")
                            return@withTimeout AppResult.Error(
                                message = mapConnectFailure(currentState),
                            )
                        }
                        PpcsSessionState.LoggedIn -> Unit
                        else -> {
                            observedConnectionInterrupt = true
                        }
                    }
                    // In DeviceAp mode the old session can still read LoggedIn after the phone
                    // leaves the AP. Dropping it, or seeing the state move off LoggedIn, counts as
                    // the interrupt that lets reacquiring begin.
                    if (
                        connectionMode == WifiConfigConnectionMode.DeviceAp &&
                        phoneLeftDeviceAp &&
                        !observedConnectionInterrupt
                    ) {
                        observedConnectionInterrupt = disconnectConfigSessionIfIdle(
                            sessionManager,
                            targetId,
                        ) || sessionManager.state(targetId).value != PpcsSessionState.LoggedIn
                    }
                    if (phoneLeftDeviceAp && observedConnectionInterrupt) {
                        // The stale session is released only once, and the 3 s pause comes before
                        // the first reacquire attempt only, not before the later retries.
                        if (!releasedStaleSession) {
                            disconnectConfigSessionIfIdle(sessionManager, targetId)
                            releasedStaleSession = true
                            delay(3000L)
                        }
                        // reuseExisting = false forces a new connection instead of handing back
                        // the session that existed before the Wi-Fi change.
                        when (
                            val reconnect = sessionManager.acquireSession(
                                request = PpcsSessionConnectRequest(
                                    virtualDeviceId = targetId,
                                    password = password,
                                    allowWarmSessionReuse = false,
                                ),
                                purpose = PpcsSessionPurpose.Config,
                            )
                        ) {
                            is PpcsSessionAcquireResult.Success -> {
                                // The lease is only a reachability probe, so the finally closes it
                                // even though the return leaves the block from inside the try.
                                try {
                                    completed = true
                                    logger.i(TAG, "wifi.reconnect.complete device=$targetId")
                                    return@withTimeout AppResult.Success(Unit)
                                } finally {
                                    reconnect.lease.close()
                                }
                            }
                            is PpcsSessionAcquireResult.Failure -> {
                                when (reconnect.state) {
                                    // Offline is the one failure that keeps the loop going,
                                    // retrying every 5 s until the 60 s timeout. For example, with
                                    // a 3 s pause, a first attempt and 5 s gaps, it makes about a
                                    // dozen attempts.
                                    PpcsSessionState.Offline -> {
                                        // Keep retrying until the device comes back online.
                                    }
                                    else -> {
                                        logger.w(TAG, "wifi.reconnect.failed device=$targetId state=${reconnect.state}")
                                        return@withTimeout AppResult.Error(
                                            message = mapConnectFailure(reconnect.state),
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Until both the AP exit and an interrupt have been seen, the loop only
                        // polls the state every 5 s.
                        delay(5000L)
                        continue
                    }
                    // Waits 5 s after an Offline reacquire failure before the next poll.
                    delay(5000L)
                }
                // The loop leaves only through return@withTimeout or the timeout, so this value
                // exists only to satisfy the block's return type.
                @Suppress("UNREACHABLE_CODE")
                AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            }
        } catch (timeout: TimeoutCancellationException) {
            logger.w(
                TAG,
                "wifi.reconnect.timeout device=$targetId timeoutMs=60000",
            )
            // A timeout has its own code 10001 and a Wi-Fi-specific message, unlike the
            // connect-state errors returned from inside the loop.
            AppResult.Error(
                code = 10001,
                message = UiText.Resource(R.string.dev_setting_wifi_timeout),
            )
        } catch (cancelled: CancellationException) {
            logger.i(TAG, "wifi.reconnect.cancelled device=$targetId")
            // Rethrowing keeps the coroutine's cancellation intact after logging it.
            throw cancelled
        } finally {
            // On success the probe lease is already closed. Every other exit, including timeout,
            // cancellation and errors, releases the config session.
            if (!completed) {
                disconnectConfigSessionIfIdle(sessionManager, targetId)
            }
        }
    }

    override fun getSavedWifiPassword(ssid: String): String {
        // The lookup is by the exact SSID string as given.
        return wifiPasswordStore.getSavedPassword(ssid)
    }

    override fun saveWifiPassword(
        ssid: String,
        wifiPassword: String,
    ) {
        wifiPasswordStore.savePassword(
            ssid = ssid,
            password = wifiPassword,
        )
    }

    // For example, a scan of [A at -60, A at -40, an other entry] deduplicates to [A at -40,
    // other]. The device's other entry is dropped and a blank one is added, giving [A at -40,
    // blank other].
    private fun mapWifiItems(source: List<PpcsWifiListItemResponse>): List<WifiNetworkItem> {
        val deduplicated = deduplicateWifiItemsByIdentity(
            source.map { item ->
                WifiNetworkItem(
                    ssid = item.ssid,
                    signal = item.signal,
                    isOther = item.isOther,
                )
            },
        )
        // The capacity is one larger than the deduplicated list to leave room for the trailing
        // manual-entry item.
        return buildList(deduplicated.size + 1) {
            // Entries the device itself marks as other are removed, so the list always ends with
            // exactly one manual-entry item, the one added next.
            addAll(deduplicated.filterNot(WifiNetworkItem::isOther))
            // Trailing entry for entering a network manually.
            add(
                WifiNetworkItem(
                    ssid = "",
                    signal = -1,
                    isOther = true,
                ),
            )
        }
    }

    private fun deduplicateWifiItemsByIdentity(items: List<WifiNetworkItem>): List<WifiNetworkItem> {
        if (items.isEmpty()) return emptyList()
        // LinkedHashMap keeps the order in which keys were first seen while the stored item can
        // still be replaced. Keying on both SSID and isOther keeps same-named entries with
        // different flags apart.
        val seen = LinkedHashMap<Pair<String, Boolean>, WifiNetworkItem>(items.size)
        items.forEach { item ->
            val key = item.ssid to item.isOther
            val existing = seen[key]
            seen[key] = when {
                existing == null -> item
                else -> preferWifiItem(
                    existing = existing,
                    candidate = item,
                )
            }
        }
        return seen.values.toList()
    }

    private fun preferWifiItem(
        existing: WifiNetworkItem,
        candidate: WifiNetworkItem,
    ): WifiNetworkItem {
        return when {
            // For other entries the first one seen wins. For the rest, a stronger signal replaces
            // the stored item, and a tie keeps the existing one.
            existing.isOther || candidate.isOther -> existing
            candidate.signal > existing.signal -> candidate
            else -> existing
        }
    }

    // Serves as the failure mapper for both lease-retry helpers and the reconnect loop, so every
    // connect failure maps to the same message.
    private fun mapConnectFailure(state: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(state)
    }

    // LAN search flag passed to the PPCS connect call for each connection mode.
    private fun WifiConfigConnectionMode.lanSearch(): Byte {
        return when (this) {
            WifiConfigConnectionMode.Default -> 126
            WifiConfigConnectionMode.DeviceAp -> 63
        }
    }

    private companion object {
        /**
         * This tag labels every log line here and is passed into the shared lease-retry and
         * logging helpers.
         */
        const val TAG = "PpcsWifiConfigRepo"
    }
}
