package com.pelvivio.dialog.api

/**
 * App-wide dialog defaults, independent of the library that draws the dialogs.
 *
 * @param showImmersiveForAll dialogs are laid out under the system bars like the screen beneath.
 * @param alignButtons the buttons of a two-button dialog stand side by side with equal widths.
 * @param cancelableByDefault back and a tap outside close a dialog whose spec keeps
 *   [CancelPolicy.Default].
 * @param backHandledByDefault a back press goes to an open dialog before the screen.
 * @param autoDismissOnPositiveDefault the confirm button closes the dialog by itself.
 */
data class DialogUiConfig(
    val style: DialogStyle,
    val theme: DialogTheme,
    val showImmersiveForAll: Boolean,
    val alignButtons: Boolean,
    val cancelableByDefault: Boolean,
    val backHandledByDefault: Boolean,
    val autoDismissOnPositiveDefault: Boolean,
)

enum class DialogStyle { Ios }

enum class DialogTheme { Auto, Light }

/** Whether back and a tap outside may close a dialog. */
enum class CancelPolicy {
    /** Follows [DialogUiConfig.cancelableByDefault] and [DialogUiConfig.backHandledByDefault]. */
    Default,

    /** Neither back nor a tap outside closes the dialog; only its own buttons do. */
    BlockAll,
}
