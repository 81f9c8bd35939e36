package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.WifiNetworkItem

/** What the Wi-Fi picker shows: the camera's current network and the networks to choose from. */
data class WifiConfigUiState(
    val connectedSsid: String = "",
    val items: List<WifiNetworkItem> = emptyList(),
)

/**
 * The Wi-Fi configuration page. progressMessage is the wait dialog's text (null: no dialog);
 * while the camera is moving to the new network isWifiProvisioning is set and
 * reconnectSecondsRemaining counts down the wait. isReconnectTimeoutDecisionPending asks the user
 * whether to keep waiting after the wait ran out. shouldRefreshStatusOnExit is set after a failure,
 * so leaving the page refreshes the camera's status in the device list.
 */
data class WifiConfigPageState(
    val connectedSsid: String = "",
    val items: List<WifiNetworkItem> = emptyList(),
    val progressMessage: UiText? = null,
    val isWifiProvisioning: Boolean = false,
    val reconnectSecondsRemaining: Int? = null,
    val isReconnectTimeoutDecisionPending: Boolean = false,
    val shouldRefreshStatusOnExit: Boolean = false,
)

/** Navigation the Wi-Fi configuration page asks its route entry for. */
sealed interface WifiConfigRouteAction {
    /** Leave the page (the camera is not in the device list). */
    data object Back : WifiConfigRouteAction

    /** Done: the device list refreshes the camera and the page closes. */
    data object Finish : WifiConfigRouteAction

    data class OpenDeviceShare(val deviceId: String) : WifiConfigRouteAction
}
