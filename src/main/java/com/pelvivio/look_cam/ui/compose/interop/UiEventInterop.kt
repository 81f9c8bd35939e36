package com.pelvivio.look_cam.ui.compose.interop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow

/**
 * Hands a view model's one-off events to [onUiEvent] while the screen is at least started; events
 * sent while it is stopped wait in the view model's channel.
 */
@Composable
fun <T> CollectUiEventsWithLifecycle(flow: Flow<T>, onUiEvent: (T) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val handler by rememberUpdatedState(onUiEvent)
    LaunchedEffect(flow, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            flow.collect { handler(it) }
        }
    }
}

@Composable
@JvmName("collectUiEventsWithLifecycleOf")
fun <T> Flow<T>.CollectUiEventsWithLifecycle(onUiEvent: (T) -> Unit) = CollectUiEventsWithLifecycle(this, onUiEvent)

/**
 * Forwards the screen's lifecycle events to [onEvent] (a classic View such as a WebView or an ad
 * container needs resume/pause), starting with the events already passed; [onDispose] runs when
 * the screen leaves or [key] changes.
 */
@Composable
fun LegacyViewLifecycleEffect(
    key: Any? = null,
    onEvent: (Lifecycle.Event) -> Unit,
    onDispose: () -> Unit = {},
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnEvent by rememberUpdatedState(onEvent)
    val currentOnDispose by rememberUpdatedState(onDispose)
    DisposableEffect(lifecycleOwner, key) {
        val observer = LifecycleEventObserver { _, event -> currentOnEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            currentOnDispose()
        }
    }
}
