package com.pelvivio.look_cam.common.result

/** The success value passed through [transform]; an error stays as it is. */
inline fun <T, R> AppResult<T>.map(transform: (T) -> R): AppResult<R> = when (this) {
    is AppResult.Success -> AppResult.Success(transform(data))
    is AppResult.Error -> this
}
