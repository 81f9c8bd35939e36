package com.pelvivio.look_cam.ui.message

/** Maps a lazy-list index to the key of the message at that position. */
internal class MessageListItemKey(
    private val key: (MessageItemUi) -> Any,
    private val items: List<MessageItemUi>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the list of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
