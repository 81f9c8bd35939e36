/*
 * Follows the path from a repository call to what a screen shows. BaseRepository.safeCall turns a
 * block's value or exception into an AppResult, and the view model turns that result into a new
 * state or a Toast event. UiText resolves to a string against the Robolectric context. Messages
 * are asserted as resolved English text, so they depend on the default string resources.
 */
package com.pelvivio.look_cam.common

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Results and texts the way a view model gets them from a repository and a screen shows them. */
@RunWith(RobolectricTestRunner::class)
class UiTextAndAppResultTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Exposes safeCall so that a test can feed it any block, whether it succeeds or throws.
     */
    private class Repository : BaseRepository() {
        suspend fun load(block: suspend () -> Int): AppResult<Int> = safeCall { block() }
    }

    private class ScreenViewModel(private val repository: Repository) : BaseViewModel<String>("idle") {
        /**
         * Success becomes a "value N" state and Error a Toast that carries its message; onError
         * sets "crashed" if the launched block itself throws.
         */
        fun load(block: suspend () -> Int) = launchCatching(onError = { setState { "crashed" } }) {
            when (val result = repository.load(block)) {
                is AppResult.Success -> setState { "value ${result.data}" }
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    @Test
    fun resourceTextIsFormattedWithItsArgumentsAndDynamicTextIsShownAsIs() {
        assertEquals(
            "Server error (503). Please try again later.",
            UiText.Resource(R.string.common_error_server, listOf(503)).asString(context),
        )
        assertEquals("Front door", UiText.Dynamic("Front door").asString(context))
    }

    @Test
    fun repositoryFailuresReachTheScreenAsMappedMessages() = runBlocking {
        val repository = Repository()
        assertEquals(AppResult.Success(7), repository.load { 7 })
        val timeout = repository.load { throw SocketTimeoutException("read") } as AppResult.Error
        // A SocketTimeoutException maps to the timeout text, while the original exception stays in
        // throwable.
        assertEquals("The request timed out. Please try again.", timeout.message.asString(context))
        assertTrue(timeout.throwable is SocketTimeoutException)
        val other = repository.load { error("disk full") } as AppResult.Error
        // An exception with no specific mapping shows its own message, here "disk full".
        assertEquals("disk full", other.message.asString(context))
        // A CancellationException escapes safeCall instead of being wrapped, so coroutine
        // cancellation still propagates.
        val cancelled = runCatching { repository.load { throw CancellationException("left") } }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
    }

    @Test
    fun viewModelTurnsResultsIntoStateAndToastEvents() = runBlocking {
        val viewModel = ScreenViewModel(Repository())
        viewModel.load { 3 }
        // The main looper is idled so that the launched coroutine has run before the state is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals("value 3", viewModel.uiState.value)

        viewModel.load { throw java.io.IOException("reset") }
        ShadowLooper.idleMainLooper()
        // An IOException maps to the network error text; first() takes that Toast from the event
        // flow.
        val event = viewModel.uiEvent.first() as UiEvent.Toast
        assertEquals("Network error. Please check your connection.", event.message.asString(context))
    }
}
