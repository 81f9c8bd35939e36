/*
 * Describes a dialog with one text field and builds it with a DSL. InputSpec(block) applies the
 * block to a fresh InputSpecBuilder, and build asks the field builder for its Field. field(block)
 * starts from a new InputFieldBuilder each time, so a second call drops everything set in the
 * first. Unlike the alert builder, confirm and cancel here take no click callback.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

/** A dialog with one text field. Built with [InputSpec]. */
class InputSpec internal constructor(
    val title: UiText?,
    val message: UiText?,
    val maskColor: Int?,
    val field: Field,
    val confirm: DialogButton?,
    val cancel: DialogButton?,
) {
    /**
     * [validator] returns null to accept the text, or why it is rejected; [inputType] takes
     * [android.text.InputType] flags.
     */
    class Field(
        val hint: UiText?,
        val inputType: Int,
        val initialValue: String,
        val validator: (suspend (String) -> ValidationMessage?)?,
    )
}

fun InputSpec(block: InputSpecBuilder.() -> Unit): InputSpec = InputSpecBuilder().apply(block).build()

class InputSpecBuilder {
    var title: UiText? = null
    var message: UiText? = null
    var maskColor: Int? = null
    // A spec built without calling field still gets a plain text field with empty text and no
    // validator.
    private var field = InputFieldBuilder()
    private var confirm: DialogButton? = null
    private var cancel: DialogButton? = null

    @JvmName("withTitle")
    fun setTitle(value: UiText?) {
        title = value
    }

    @JvmName("withMessage")
    fun setMessage(value: UiText?) {
        message = value
    }

    @JvmName("withMaskColor")
    fun setMaskColor(value: Int?) {
        maskColor = value
    }

    fun field(block: InputFieldBuilder.() -> Unit) {
        // Replaces rather than edits the current field builder.
        field = InputFieldBuilder().apply(block)
    }

    fun confirm(id: String, label: String) {
        confirm = DialogButton(id, label)
    }

    fun cancel(id: String, label: String) {
        cancel = DialogButton(id, label)
    }

    internal fun build() = InputSpec(title, message, maskColor, field.build(), confirm, cancel)
}

class InputFieldBuilder {
    var hint: UiText? = null
    /**
     * Plain text unless the caller chooses other InputType flags.
     */
    var inputType: Int = android.text.InputType.TYPE_CLASS_TEXT
    var initialValue: String = ""
    /**
     * Null means every text is accepted.
     */
    var validator: (suspend (String) -> ValidationMessage?)? = null

    @JvmName("withHint")
    fun setHint(value: UiText?) {
        hint = value
    }

    @JvmName("withInputType")
    fun setInputType(value: Int) {
        inputType = value
    }

    @JvmName("withValidator")
    fun setValidator(value: suspend (String) -> ValidationMessage?) {
        validator = value
    }

    internal fun build() = InputSpec.Field(hint, inputType, initialValue, validator)
}
