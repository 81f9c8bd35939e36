/*
 * Maps a list index to its row's content type by applying the given function.
 */
package com.pelvivio.look_cam.ui.device

class DeviceListContentTypeAt(
    private val contentType: (DeviceRowUi) -> Any?,
    private val items: List<DeviceRowUi>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
