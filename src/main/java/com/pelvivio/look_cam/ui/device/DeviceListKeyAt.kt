/*
 * Maps a list index to the key computed from that row.
 */
package com.pelvivio.look_cam.ui.device

class DeviceListKeyAt(
    private val key: (DeviceRowUi) -> Any,
    private val items: List<DeviceRowUi>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
