package com.pelvivio.look_cam.base.mvvm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds one screen state S and a stream of one-shot UI events.
 */
abstract class BaseViewModel<S>(initialState: S) : ViewModel() {

    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<S> = _uiState.asStateFlow()

    // A buffered channel keeps events sent while no collector is attached (for example during a
    // configuration change) and hands each one to a single collector.
    private val _uiEvent = Channel<UiEvent>(Channel.BUFFERED)
    val uiEvent: Flow<UiEvent> = _uiEvent.receiveAsFlow()

    /**
     * Replaces the state atomically. The reducer gets the current state both as receiver and as
     * argument, so `setState { copy(...) }` and `setState { it.copy(...) }` both read. Internal
     * rather than protected: extension functions of a view model (ui.device) update its state too.
     */
    internal fun setState(reducer: S.(S) -> S) {
        _uiState.update { current -> current.reducer(current) }
    }

    protected fun emitEvent(event: UiEvent) {
        _uiEvent.trySend(event)
    }

    /** Where a launchCatching failure goes when the call gives no onError; a screen resets its busy state here. */
    protected open fun onUnhandledException(t: Throwable) = Unit

    /**
     * Launches in viewModelScope; a failure other than cancellation goes to onError instead of
     * crashing the app.
     */
    protected fun launchCatching(
        onError: (Throwable) -> Unit = { onUnhandledException(it) },
        block: suspend CoroutineScope.() -> Unit,
    ): Job = viewModelScope.launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            onError(throwable)
        }
    }
}
