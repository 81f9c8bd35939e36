package com.pelvivio.look_cam.base.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * Keeps the view's content above the bottom system gesture area (gesture bar or navigation
 * buttons) by adding that inset to the bottom padding the view already has.
 */
fun applyBottomSystemGestureInsets(view: View) {
    val initialBottomPadding = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { target, insets ->
        val bottom = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom
        target.updatePadding(bottom = initialBottomPadding + bottom)
        insets
    }
    ViewCompat.requestApplyInsets(view)
}
