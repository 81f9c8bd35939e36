package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/** Grid preview of several cameras at once. */
@Serializable
data object MultiPreviewRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
    override val entryToken: String = "multi_preview"
}

/** The menu of ways to add a camera. */
@Serializable
data object AddDeviceMenuRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
    override val entryToken: String = "add_device_menu"
}

/** Adding a camera by its id; entryMode is the nav value of the chosen entry mode. */
@Serializable
data class AddDeviceRoute(
    val entryMode: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** Searching the local network; both values are nav values of the LAN mode and selection action. */
@Serializable
data class AddDeviceLanRoute(
    val modeValue: String,
    val actionValue: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** Where the Wi-Fi configuration screen was opened from. */
@Serializable
enum class WifiConfigRouteSource {
    AddDevice,
    DeviceSettings,
}

/** What the Wi-Fi configuration screen does once the camera is configured. */
@Serializable
enum class WifiConfigSuccessExit {
    PopBack,
}

/**
 * Wi-Fi configuration of a camera. connectionMode "device_ap" talks to the camera over its own
 * access point; any other value goes over the current network.
 */
@Serializable
data class WifiConfigRoute(
    val deviceId: String,
    val source: WifiConfigRouteSource = WifiConfigRouteSource.AddDevice,
    val successExit: WifiConfigSuccessExit = WifiConfigSuccessExit.PopBack,
    val reconfigure: Boolean = false,
    val connectionMode: String = "",
    val registrationEntryPoint: String = "",
    val refreshStatusOnFailedExit: Boolean = false,
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** A camera's details (name, id, connection info). */
@Serializable
data class DeviceDetailRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** A camera's remote settings. */
@Serializable
data class DeviceSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** Changing a camera's password. */
@Serializable
data class DevicePasswordRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** A camera's SD-card settings. */
@Serializable
data class SdCardSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** A camera's infrared-light settings. */
@Serializable
data class IrSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** A camera's alarm settings. */
@Serializable
data class AlarmSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/** A camera's live view. */
@Serializable
data class LiveViewRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
