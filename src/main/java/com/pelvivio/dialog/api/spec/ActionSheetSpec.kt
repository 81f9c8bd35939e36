/*
 * Describes a sheet of items to pick one from and builds it through a small DSL:
 * ActionSheetSpec(block) runs the block on a fresh builder and freezes the result into a spec.
 * Items keep the order in which item was called, and the spec gets its own copy of that list.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

/** A bottom sheet of items to pick one from. Built with [ActionSheetSpec]. */
class ActionSheetSpec internal constructor(
    val title: UiText?,
    /** The item marked as current, or -1 for none. */
    val selectedIndex: Int,
    val cancelLabel: UiText?,
    val items: List<Item>,
) {
    class Item(val id: String, val label: String)
}

fun ActionSheetSpec(block: ActionSheetSpecBuilder.() -> Unit): ActionSheetSpec =
    ActionSheetSpecBuilder().apply(block).build()

class ActionSheetSpecBuilder {
    var title: UiText? = null
    var selectedIndex: Int = -1
    var cancelLabel: UiText? = null
    private val items = mutableListOf<ActionSheetSpec.Item>()

    // The title property already owns the JVM setter name setTitle, so this function is renamed to
    // avoid a signature clash.
    @JvmName("withTitle")
    fun setTitle(value: UiText?) {
        title = value
    }

    @JvmName("withSelectedIndex")
    fun setSelectedIndex(value: Int) {
        selectedIndex = value
    }

    @JvmName("withCancelLabel")
    fun setCancelLabel(value: UiText?) {
        cancelLabel = value
    }

    // Ids are not checked, so two items may share one id.
    fun item(id: String, label: String) {
        items += ActionSheetSpec.Item(id, label)
    }

    internal fun build() = ActionSheetSpec(title, selectedIndex, cancelLabel, items.toList())
}
