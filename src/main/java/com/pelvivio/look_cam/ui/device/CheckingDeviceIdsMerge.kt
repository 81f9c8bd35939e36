/*
 * Unions two ID sets; an ID present in both appears once in the result.
 */
package com.pelvivio.look_cam.ui.device

/**
 * 合并两组“检测中”的 deviceId 集合。
 */
internal fun mergeCheckingDeviceIds(
    checkingDeviceIds: Set<String>,
    uiRefreshingDeviceIds: Set<String>
): Set<String> {
    return checkingDeviceIds + uiRefreshingDeviceIds
}
