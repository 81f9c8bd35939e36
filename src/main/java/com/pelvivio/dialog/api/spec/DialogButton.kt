package com.pelvivio.dialog.api.spec

/**
 * A dialog button. [onClick] runs before the dialog answers; when it returns true the dialog stays
 * open and the click gives no result.
 */
class DialogButton(
    val id: String,
    val label: String,
    val onClick: (() -> Boolean)? = null,
)
