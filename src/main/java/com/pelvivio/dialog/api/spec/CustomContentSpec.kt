package com.pelvivio.dialog.api.spec

import android.view.View

/** Content that a dialog shows in place of, or below, its message. */
sealed interface CustomContentSpec {
    /**
     * A view built when the dialog is shown. With [compactWidth] a dialog that has nothing but this
     * content is drawn without a frame of its own, as wide as its content up to a compact width.
     */
    class ViewContent(
        val compactWidth: Boolean = false,
        val createView: () -> View,
    ) : CustomContentSpec
}
