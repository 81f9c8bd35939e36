/*
 * Maps a list index to its item's content type; an index outside the items list throws.
 */
package com.pelvivio.look_cam.ui.cloud.files

class CloudFilesListContentType(
    val contentType: (CloudFileItemUi) -> Any?,
    val items: List<CloudFileItemUi>,
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType(items[index])
}
