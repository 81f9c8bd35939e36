package com.pelvivio.look_cam.ui.device.add

/** How the add-by-id screen was opened; navValue is what AddDeviceRoute carries. */
enum class AddDeviceEntryMode(val navValue: String) {
    /** A camera already online: its id and password typed or scanned. */
    Online("online"),

    /** A 4G camera: its label's QR code holds its id or its IMEI. */
    FourG("four_g"),
    ;

    companion object {
        /** An unknown value (e.g. from an older saved stack) opens the plain online form. */
        fun fromNavValue(value: String): AddDeviceEntryMode = entries.firstOrNull { it.navValue == value } ?: Online
    }
}

/** The network the phone shares with the camera while searching: the home Wi-Fi, or the camera's own hotspot. */
enum class AddDeviceLanMode(val navValue: String) {
    Wifi("wifi"),
    Ap("ap"),
    ;

    companion object {
        fun fromNavValue(value: String): AddDeviceLanMode = entries.firstOrNull { it.navValue == value } ?: Wifi
    }
}

/** What choosing a camera found by the LAN search does. */
enum class AddDeviceLanSelectionAction(val navValue: String) {
    /** Saves the camera to the device list. */
    AddOnly("add_only"),
    ;

    companion object {
        fun fromNavValue(value: String): AddDeviceLanSelectionAction = entries.firstOrNull { it.navValue == value } ?: AddOnly
    }
}
