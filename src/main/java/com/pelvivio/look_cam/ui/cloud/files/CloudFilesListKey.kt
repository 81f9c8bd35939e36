/*
 * Maps a list index to a key by applying key to that item.
 */
package com.pelvivio.look_cam.ui.cloud.files

class CloudFilesListKey(
    val key: (CloudFileItemUi) -> Any?,
    val items: List<CloudFileItemUi>,
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = key(items[index])
}
