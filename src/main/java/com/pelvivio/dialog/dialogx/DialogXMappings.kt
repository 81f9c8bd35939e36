package com.pelvivio.dialog.dialogx

import android.content.res.Resources
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.interfaces.BaseDialog
import com.kongzue.dialogx.interfaces.DialogXStyle
import com.kongzue.dialogx.style.MaterialStyle
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.WaitHandle

/** Resolved against the top activity when there is one, so a per-app language applies. */
internal fun UiText.resolve(): CharSequence = when (this) {
    is UiText.Raw -> value
    is UiText.Res -> (BaseDialog.getTopActivity() ?: DialogXSettings.context)
        .getString(resId, *args.toTypedArray())
}

/**
 * [interceptBack]: back neither closes the dialog nor reaches the screen. [interceptMask]: a tap on
 * the mask outside the dialog does nothing.
 */
internal data class Cancelability(
    val cancelable: Boolean,
    val interceptBack: Boolean,
    val interceptMask: Boolean,
)

internal fun CancelPolicy.toCancelability(): Cancelability = when (this) {
    CancelPolicy.Default -> Cancelability(
        cancelable = DialogXSettings.uiConfig.cancelableByDefault,
        interceptBack = !DialogXSettings.uiConfig.backHandledByDefault,
        interceptMask = !DialogXSettings.uiConfig.cancelableByDefault,
    )
    CancelPolicy.BlockAll -> Cancelability(cancelable = false, interceptBack = true, interceptMask = true)
}

internal fun DialogStyle.toDialogXStyle(): DialogXStyle = when (this) {
    DialogStyle.Ios -> IosStyle
}

internal fun DialogTheme.toDialogXTheme(): DialogX.THEME = when (this) {
    DialogTheme.Auto -> DialogX.THEME.AUTO
    DialogTheme.Light -> DialogX.THEME.LIGHT
}

internal fun waitHandle(
    isShowing: () -> Boolean,
    show: () -> Unit,
    dismiss: () -> Unit,
    updateMessage: (UiText) -> Unit,
): WaitHandle = object : WaitHandle {
    override val isShowing: Boolean get() = isShowing()

    override fun show() = show()

    override fun dismiss() = dismiss()

    override fun updateMessage(message: UiText) = updateMessage(message)
}

/**
 * DialogX's own Material look with rounder wait boxes whose layout carries an action button; the
 * iOS style package of DialogX is not among the served libraries.
 */
internal object IosStyle : MaterialStyle() {
    override fun overrideWaitTipRes(): DialogXStyle.WaitTipRes = object : WaitTipRes() {
        override fun overrideWaitLayout(light: Boolean): Int = R.layout.dialogx_wait_with_action

        override fun overrideRadiusPx(): Int = (WAIT_RADIUS_DP * Resources.getSystem().displayMetrics.density).toInt()
    }

    private const val WAIT_RADIUS_DP = 14
}
