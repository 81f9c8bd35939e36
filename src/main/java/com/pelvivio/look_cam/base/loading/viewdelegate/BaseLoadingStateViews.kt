/*
 * Builds the views of a loading state in code: a full-size vertical container centered on its
 * children, a padded frame root that holds it, a centered message text, an indeterminate spinner
 * and a themed retry button. The container is created first and passed to createLoadingStateRoot,
 * which adds it as the frame's child. All pixel sizes come from the dp extension at the bottom.
 */
package com.pelvivio.look_cam.base.loading.viewdelegate

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.pelvivio.look_cam.base.R

fun createLoadingStateContainer(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // FrameLayout params because the container's parent is the FrameLayout built by
        // createLoadingStateRoot.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    }
}

fun createLoadingStateRoot(context: Context, content: LinearLayout): FrameLayout {
    return FrameLayout(context).apply {
        // Padding in pixels from dp, e.g. 24.dp at density 2.0 gives 48 px on each side.
        setPadding(24.dp, 24.dp, 24.dp, 24.dp)
        addView(content)
    }
}

fun createLoadingMessageText(context: Context, textRes: Int): TextView {
    return TextView(context).apply {
        setText(textRes)
        textSize = 14f
        gravity = Gravity.CENTER
    }
}

fun createRetryButton(context: Context, onClick: () -> Unit): MaterialButton {
    // Wrapping the context with the style makes the button read its attributes from that style.
    return MaterialButton(
        ContextThemeWrapper(
            context,
            R.style.Widget_LookCam_PrimaryButton,
        ),
    ).apply {
        setText(R.string.base_retry)
        setOnClickListener { onClick() }
        // LinearLayout params, so the button must sit in a LinearLayout such as the loading
        // container.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = 12.dp
        }
    }
}

fun createLoadingProgress(context: Context): ProgressBar {
    return ProgressBar(context).apply {
        isIndeterminate = true
        val typedValue = TypedValue()
        // Tints only when the theme defines colorAccent; otherwise the spinner keeps its default
        // tint.
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true)) {
            indeterminateTintList = ColorStateList.valueOf(typedValue.data)
        }
    }
}

/**
 * Converts dp to pixels with the system display density, truncating, e.g. 3.dp at density 2.625 is
 * 7.875, so 7.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
