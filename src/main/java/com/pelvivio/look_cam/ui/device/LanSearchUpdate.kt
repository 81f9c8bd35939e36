package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.LanSearchDevice

/** What a LAN search reports while it runs. */
sealed interface LanSearchUpdate {
    /** The cameras that answered so far; the search goes on. */
    data class Progress(val devices: List<LanSearchDevice>) : LanSearchUpdate

    /** The search ended with these cameras. */
    data class Complete(val devices: List<LanSearchDevice>) : LanSearchUpdate

    data class Failed(val message: UiText) : LanSearchUpdate
}
