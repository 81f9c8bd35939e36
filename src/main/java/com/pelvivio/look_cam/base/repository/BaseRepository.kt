package com.pelvivio.look_cam.base.repository

import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.CancellationException

/**
 * Turns thrown failures into AppResult.Error with a user-facing message, so repositories return
 * results instead of throwing. Cancellation is rethrown so structured concurrency still works.
 */
abstract class BaseRepository {

    protected inline fun <T> safeCall(block: () -> T): AppResult<T> =
        safeCallResult { AppResult.Success(block()) }

    protected inline fun <T> safeCallResult(block: () -> AppResult<T>): AppResult<T> =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            AppResult.Error(message = NetworkErrorMapper.messageFor(throwable), throwable = throwable)
        }
}
