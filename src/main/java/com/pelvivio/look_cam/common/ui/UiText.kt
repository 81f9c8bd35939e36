package com.pelvivio.look_cam.common.ui

import android.content.Context
import androidx.annotation.StringRes

/**
 * User-visible text, kept as either a plain string or a string resource with its format
 * arguments, so view models never need a Context.
 */
sealed interface UiText {
    data class Dynamic(val value: String) : UiText

    data class Resource(
        @StringRes val resId: Int,
        val args: List<Any> = emptyList(),
    ) : UiText

    fun asString(context: Context): String = when (this) {
        is Dynamic -> value
        is Resource -> if (args.isEmpty()) {
            context.getString(resId)
        } else {
            context.getString(resId, *args.toTypedArray())
        }
    }
}
