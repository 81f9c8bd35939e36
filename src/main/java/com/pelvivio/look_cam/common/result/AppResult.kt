package com.pelvivio.look_cam.common.result

import com.pelvivio.look_cam.common.ui.UiText

/**
 * Outcome of a repository or service call. An error always carries text that can be shown to the
 * user; code and throwable are optional details for branching and logging.
 */
sealed class AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>()

    data class Error(
        val code: Int? = null,
        val message: UiText,
        val throwable: Throwable? = null,
    ) : AppResult<Nothing>()
}
