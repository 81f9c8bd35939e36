/*
 * Fixed Wi-Fi reconnect timings plus the timeout error code; the timeout appears both in
 * milliseconds and seconds.
 */
package com.pelvivio.look_cam.repository.device

/**
 * Wi-Fi 自动回连固定策略。
 *
 * 统一管理等待、周期重连和超时错误码。
 */
internal object WifiReconnectPolicy {
    const val SETTLE_DELAY_MS = 3_000L
    const val TIMEOUT_MS = 60_000L
    const val RETRY_INTERVAL_MS = 5_000L
    const val POLL_INTERVAL_MS = 5_000L
    const val TIMEOUT_SECONDS = 60
    const val TIMEOUT_ERROR_CODE = 10001
}
