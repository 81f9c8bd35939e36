/*
 * Describes a message dialog and builds it with a DSL: AlertSpec(block) applies the block to a
 * fresh AlertSpecBuilder and returns what it builds. Buttons and custom content can only be set
 * through their functions, and a second call to confirm, cancel or setCustomContent replaces the
 * earlier value. cancelPolicy starts at Default, so the app-wide settings decide unless the caller
 * blocks closing.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText

/** A message dialog with up to two buttons and optional custom content. Built with [AlertSpec]. */
class AlertSpec internal constructor(
    val title: UiText?,
    val message: UiText?,
    val confirm: DialogButton?,
    val cancel: DialogButton?,
    val cancelPolicy: CancelPolicy,
    val maskColor: Int?,
    val customContent: CustomContentSpec?,
)

fun AlertSpec(block: AlertSpecBuilder.() -> Unit): AlertSpec = AlertSpecBuilder().apply(block).build()

class AlertSpecBuilder {
    var title: UiText? = null
    var message: UiText? = null
    var cancelPolicy: CancelPolicy = CancelPolicy.Default
    var maskColor: Int? = null
    private var confirm: DialogButton? = null
    private var cancel: DialogButton? = null
    private var customContent: CustomContentSpec? = null

    /**
     * Renamed on the JVM because the property's own setter is already called setTitle.
     */
    @JvmName("withTitle")
    fun setTitle(value: UiText?) {
        title = value
    }

    @JvmName("withMessage")
    fun setMessage(value: UiText?) {
        message = value
    }

    fun confirm(id: String, label: String, onClick: (() -> Boolean)? = null) {
        confirm = DialogButton(id, label, onClick)
    }

    fun cancel(id: String, label: String, onClick: (() -> Boolean)? = null) {
        cancel = DialogButton(id, label, onClick)
    }

    fun setCustomContent(content: CustomContentSpec) {
        customContent = content
    }

    /**
     * The spec holds the same button and content objects the builder held.
     */
    internal fun build() = AlertSpec(title, message, confirm, cancel, cancelPolicy, maskColor, customContent)
}
