package com.pelvivio.look_cam.ui.device.add

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot
import com.pelvivio.look_cam.common.network.WifiNetworkType
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.repository.device.ApDeviceProvisioningRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.review.ReviewPromptTracker
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The add-device menu. titleResId follows the shown page; guideMode (null = the menu) is the LAN
 * guide shown, with the phone's current Wi-Fi name; isConnectingApDevice while the camera behind
 * the joined hotspot is reached.
 */
data class AddDeviceMenuUiState(
    @StringRes val titleResId: Int = R.string.add_device,
    val guideMode: AddDeviceLanMode? = null,
    val currentWifiName: String = "",
    val isConnectingApDevice: Boolean = false,
)

/** What the menu asks its route entry to do. */
sealed interface AddDeviceMenuAction {
    data class OpenLanSearch(val mode: AddDeviceLanMode) : AddDeviceMenuAction

    /** The camera behind the hotspot was saved; its Wi-Fi is set up next, over the hotspot. */
    data class OpenWifiConfig(val deviceId: String) : AddDeviceMenuAction

    data class ShowMessage(val message: UiText) : AddDeviceMenuAction
}

/**
 * The menu of ways to add a camera, and its two guides: searching the phone's Wi-Fi, or joining a
 * new camera's hotspot (named after the camera's id) to reach it with its factory password, save
 * it, and then send it the home Wi-Fi.
 */
class AddDeviceMenuViewModel(
    private val deviceRepository: DeviceRepository,
    private val apDeviceProvisioningRepository: ApDeviceProvisioningRepository,
    private val reviewPromptTracker: ReviewPromptTracker,
    private val log: Logger,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel<AddDeviceMenuUiState>(AddDeviceMenuUiState()) {

    class Factory(
        private val deviceRepository: DeviceRepository,
        private val apDeviceProvisioningRepository: ApDeviceProvisioningRepository,
        private val reviewPromptTracker: ReviewPromptTracker,
        private val log: Logger,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AddDeviceMenuViewModel(deviceRepository, apDeviceProvisioningRepository, reviewPromptTracker, log) as T
    }

    private val _actions = Channel<AddDeviceMenuAction>(Channel.BUFFERED)
    val actions: Flow<AddDeviceMenuAction> = _actions.receiveAsFlow()

    /** The camera being reached over its hotspot, so a back press can drop the connection. */
    private var connectingDeviceId: String? = null

    fun showGuide(mode: AddDeviceLanMode) {
        val title = when (mode) {
            AddDeviceLanMode.Wifi -> R.string.add_menu_wifi_title
            AddDeviceLanMode.Ap -> R.string.add_menu_ap_title
        }
        setState { copy(titleResId = title, guideMode = mode) }
    }

    fun showMenu() = setState { AddDeviceMenuUiState() }

    fun refreshGuideNetwork(snapshot: WifiNetworkSnapshot) {
        setState { copy(currentWifiName = if (snapshot.type == WifiNetworkType.NotWifi) "" else snapshot.ssid) }
    }

    suspend fun continueGuide(snapshot: WifiNetworkSnapshot) {
        refreshGuideNetwork(snapshot)
        when (uiState.value.guideMode) {
            null -> Unit
            AddDeviceLanMode.Wifi -> if (snapshot.type == WifiNetworkType.NotWifi) {
                _actions.send(AddDeviceMenuAction.ShowMessage(UiText.Resource(R.string.add_menu_ap_wifi_not_connected)))
            } else {
                _actions.send(AddDeviceMenuAction.OpenLanSearch(AddDeviceLanMode.Wifi))
            }
            AddDeviceLanMode.Ap -> connectApDevice(snapshot)
        }
    }

    fun cancelApConnection() {
        val deviceId = connectingDeviceId ?: return
        connectingDeviceId = null
        setState { copy(isConnectingApDevice = false) }
        launchCatching { apDeviceProvisioningRepository.cancel(deviceId) }
    }

    private suspend fun connectApDevice(snapshot: WifiNetworkSnapshot) {
        val deviceId = PpcsIdConverter.realToVirtual(snapshot.ssid.trim().uppercase())
        if (snapshot.type != WifiNetworkType.DeviceAp || PpcsIdConverter.virtualToReal(deviceId).isBlank()) {
            _actions.send(AddDeviceMenuAction.ShowMessage(UiText.Resource(R.string.add_menu_ap_not_device_hotspot)))
            return
        }
        connectingDeviceId = deviceId
        setState { copy(isConnectingApDevice = true) }
        try {
            when (val connected = apDeviceProvisioningRepository.connect(deviceId, DEFAULT_PASSWORD)) {
                is AppResult.Error -> _actions.send(AddDeviceMenuAction.ShowMessage(connected.message))
                is AppResult.Success -> {
                    // A camera set up before stays in the list as it is; its Wi-Fi can still be changed.
                    val added = deviceRepository.addDevice(deviceId = deviceId, alias = deviceId, password = DEFAULT_PASSWORD)
                    log.i(TAG, "ap.device.reached device=$deviceId added=${added is AppResult.Success}")
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                    _actions.send(AddDeviceMenuAction.OpenWifiConfig(deviceId))
                }
            }
        } finally {
            connectingDeviceId = null
            setState { copy(isConnectingApDevice = false) }
        }
    }

    private companion object {
        const val TAG = "AddDeviceMenuVM"

        /** The password a camera leaves the factory with. */
        const val DEFAULT_PASSWORD = "123456"
    }
}
