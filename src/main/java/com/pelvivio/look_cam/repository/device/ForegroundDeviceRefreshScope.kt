/*
 * Result of the foreground decision: refresh no devices or all of them.
 */
package com.pelvivio.look_cam.repository.device

enum class ForegroundDeviceRefreshScope {
    None,
    All
}
