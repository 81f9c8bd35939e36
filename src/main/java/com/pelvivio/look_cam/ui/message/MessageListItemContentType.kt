package com.pelvivio.look_cam.ui.message

/** Maps a lazy-list index to the content type of the message at that position. */
internal class MessageListItemContentType(
    private val contentType: (MessageItemUi) -> Any?,
    private val items: List<MessageItemUi>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
