package com.pelvivio.look_cam.ui.device.settings.password

/** What the password screen asks its route entry to do beyond showing state. */
sealed interface DevicePasswordRouteAction {
    /** The change may have reached the camera without the app knowing the password it holds: back to the list. */
    data object ExitToDeviceHome : DevicePasswordRouteAction
}
