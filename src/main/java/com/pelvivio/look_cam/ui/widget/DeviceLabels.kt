package com.pelvivio.look_cam.ui.widget

/** A camera's name where one line is shown: its alias, or its id when it has none. */
fun formatDeviceDisplayName(alias: String, serverId: String): String = alias.trim().ifBlank { serverId.trim() }

/** A row of a camera picker: the alias with the id behind it, so two cameras of one name differ. */
fun formatDeviceOptionLabel(alias: String, deviceId: String): String {
    val name = alias.trim()
    val id = deviceId.trim()
    return if (name.isBlank() || name == id) id else "$name ($id)"
}
