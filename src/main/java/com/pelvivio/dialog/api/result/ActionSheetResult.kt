package com.pelvivio.dialog.api.result

sealed interface ActionSheetResult {
    /** [index] is the item's position in the order the spec added it. */
    data class ItemSelected(val index: Int, val itemId: String) : ActionSheetResult

    data object Cancelled : ActionSheetResult

    data object Dismissed : ActionSheetResult
}
