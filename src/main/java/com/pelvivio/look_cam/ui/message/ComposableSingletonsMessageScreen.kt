/*
 * Holds ready-made composable lambdas for the message screen as fields of one object, so each
 * lambda is created once and then reused. The fields cover a full-screen loading state, a filter
 * icon, a paging footer with a spinner and label, an empty Box slot, and a sample screen built
 * from fixed state with no-op callbacks.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

// Shared composable lambdas used by the message screen.
internal object `ComposableSingletons$MessageScreenKt` {
    /**
     * Calls MessageLoading with no arguments, so it draws with its own defaults.
     */
    internal val `lambda$773075841`: @Composable () -> Unit = {
        MessageLoading()
    }

    /**
     * The 20 dp icon takes its content description from a string resource, so screen readers
     * announce localized text.
     */
    internal val `lambda$1578697788`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.mipmap.image_nav_filter),
            contentDescription = stringResource(R.string.media_filter_select_device),
            modifier = Modifier.size(20.dp)
        )
    }

    // Footer row shown while the next page is loading.
    internal val `lambda$883017027`: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so the indicator spins indeterminately.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
            // Uses the base module's R class rather than the app R imported above, since the
            // loading string is referenced there. The 8 dp start padding keeps the label apart
            // from the spinner.
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(start = 8.dp),
                color = LookCamComposeColors.TextSecondary,
                fontSize = 12.sp
            )
        }
    }

    /**
     * Empty Box content: it draws nothing, so the Box shows only what its modifier gives.
     */
    internal val `lambda$1789958255`: @Composable BoxScope.() -> Unit = {
    }

    /**
     * Fixed sample state with one device option whose id matches selectedDeviceId, one message in
     * today's list, hasMoreData set and device options already loaded. Every callback is a no-op,
     * so interactions change nothing.
     */
    internal val `lambda$1731442911`: @Composable () -> Unit = {
        MessageScreen(
            state = MessageUiState(
                selectedDeviceId = "B000580WCNFF",
                availableDevices = listOf(
                    MessageDeviceOption(
                        deviceId = "B000580WCNFF",
                        deviceName = "Living Room"
                    )
                ),
                hasMoreData = true,
                todayMessages = listOf(
                    MessageItemUi(
                        messageId = 1L,
                        deviceId = "B000580WCNFF",
                        deviceName = "Living Room",
                        eventTypeLabel = UiText.Resource(R.string.message_type_motion),
                        messageTime = "2026-05-08 14:14:00",
                        thumbnailUrl = "https://example.com/image.jpg"
                    )
                ),
                isLoadingDeviceOptions = false
            ),
            onPullRefresh = {},
            onLoadMore = {},
            onDeviceSelected = {},
            onMessageClick = {},
            onDeleteMessage = {},
            onClearAll = {}
        )
    }
}
