package com.pelvivio.dialog.dialogx

import com.pelvivio.dialog.api.DialogTheme

/**
 * Settings only DialogX knows. A null field leaves the current setting as it is, so an update can
 * name just what changed (a new background color after a night-mode switch, say).
 *
 * @param theme overrides [com.pelvivio.dialog.api.DialogUiConfig.theme].
 * @param enableImmersiveModeForAllDialogs overrides
 *   [com.pelvivio.dialog.api.DialogUiConfig.showImmersiveForAll].
 * @param closeDialogPageWhenBackPressed a back press that closes a dialog also reaches the screen
 *   underneath.
 */
data class DialogXRendererConfig(
    val theme: DialogTheme? = null,
    val backgroundColor: Int? = null,
    val bottomMenuTextSizeSp: Int? = null,
    val enableImmersiveModeForAllDialogs: Boolean? = null,
    val closeDialogPageWhenBackPressed: Boolean? = null,
) {
    internal fun mergedWith(update: DialogXRendererConfig) = DialogXRendererConfig(
        theme = update.theme ?: theme,
        backgroundColor = update.backgroundColor ?: backgroundColor,
        bottomMenuTextSizeSp = update.bottomMenuTextSizeSp ?: bottomMenuTextSizeSp,
        enableImmersiveModeForAllDialogs = update.enableImmersiveModeForAllDialogs ?: enableImmersiveModeForAllDialogs,
        closeDialogPageWhenBackPressed = update.closeDialogPageWhenBackPressed ?: closeDialogPageWhenBackPressed,
    )
}
