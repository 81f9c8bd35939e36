/*
 * Sets DialogX up for the app and routes back presses to its dialogs. create stores the
 * application and both configs in DialogXSettings and copies them into DialogX's globals through
 * apply(). The dialogs and mappings read that shared object later. create must run before the back
 * dispatcher or updateRendererConfig, because uiConfig is lateinit.
 */
package com.pelvivio.dialog.dialogx

import android.app.Application
import android.content.Context
import android.view.KeyEvent
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.interfaces.BaseDialog
import com.kongzue.dialogx.util.TextInfo
import com.pelvivio.dialog.api.DialogBackDispatcher
import com.pelvivio.dialog.api.DialogUiConfig
import com.pelvivio.dialog.api.Dialogs

/** Builds the [Dialogs] that DialogX draws, and keeps DialogX's app-wide settings. */
object DialogXDialogsFactory {
    fun create(
        application: Application,
        uiConfig: DialogUiConfig,
        rendererConfig: DialogXRendererConfig = DialogXRendererConfig(),
    ): Dialogs {
        DialogX.init(application)
        DialogXSettings.context = application
        DialogXSettings.uiConfig = uiConfig
        DialogXSettings.rendererConfig = rendererConfig
        DialogXSettings.apply()
        return DialogXDialogs()
    }

    fun createBackDispatcher(): DialogBackDispatcher = DialogBackDispatcher { activity ->
        if (!DialogXSettings.uiConfig.backHandledByDefault) return@DialogBackDispatcher false
        // Picks the last entry in DialogX's running list that is shown, belongs to this activity
        // and has a view. When there is none, back is left to the screen.
        val top = BaseDialog.getRunningDialogList()
            .lastOrNull { it.isShow && it.ownActivity === activity && it.dialogView != null }
            ?: return@DialogBackDispatcher false
        // The dialog's own root view applies its back rules: a blocking dialog swallows the press,
        // any other closes.
        top.dialogView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Reports the press as consumed unless closeDialogPageWhenBackPressed is true; a null
        // value counts as consumed.
        DialogXSettings.rendererConfig.closeDialogPageWhenBackPressed != true
    }

    fun updateRendererConfig(config: DialogXRendererConfig) {
        // Fields left null in the update keep their old values, so an update can only change or
        // add settings, never clear one.
        DialogXSettings.rendererConfig = DialogXSettings.rendererConfig.mergedWith(config)
        DialogXSettings.apply()
    }
}

/** The settings [DialogXDialogsFactory.create] was given, read by the dialogs it made. */
internal object DialogXSettings {
    /**
     * Reading these before create has run throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var uiConfig: DialogUiConfig
    var rendererConfig = DialogXRendererConfig()

    fun apply() {
        DialogX.globalStyle = uiConfig.style.toDialogXStyle()
        // A renderer theme, when set, wins over the shared UI theme.
        DialogX.globalTheme = (rendererConfig.theme ?: uiConfig.theme).toDialogXTheme()
        DialogX.cancelable = uiConfig.cancelableByDefault
        DialogX.useActivityLayoutTranslationNavigationBar =
            rendererConfig.enableImmersiveModeForAllDialogs ?: uiConfig.showImmersiveForAll
        // A null value leaves DialogX's current global as it is.
        rendererConfig.backgroundColor?.let { DialogX.backgroundColor = it }
        rendererConfig.bottomMenuTextSizeSp?.let { DialogX.menuTextInfo = TextInfo().setFontSize(it) }
    }
}
