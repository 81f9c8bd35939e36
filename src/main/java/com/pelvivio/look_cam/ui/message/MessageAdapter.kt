/*
 * Renders one message list row. A null item becomes an empty Box that carries the caller's
 * modifier. A real item is drawn by MessageItemCard, with both click callbacks passed through and
 * 8 dp of bottom spacing added. A preview shows one sample item in the app theme.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun MessageAdapterItem(
    ui: MessageItemUi?,
    onItemClick: (MessageItemUi) -> Unit,
    onItemLongClick: (MessageItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null slot gets no bottom padding, so it takes only the space the caller's modifier gives.
    if (ui == null) {
        Box(modifier = modifier)
    } else {
        // The padding is chained after the caller's modifier, so any background or border the
        // caller set also covers the 8 dp gap below the card.
        MessageItemCard(
            item = ui,
            onItemClick = onItemClick,
            onItemLongClick = onItemLongClick,
            modifier = modifier.padding(bottom = 8.dp)
        )
    }
}

/**
 * Rendered at 360 dp wide inside the app theme so theme colors resolve. The callbacks are no-ops.
 */
@Preview(showBackground = true, widthDp = 360)
@Composable
private fun MessageAdapterItemPreview() {
    LookCamComposeTheme {
        MessageAdapterItem(
            ui = MessageItemUi(
                messageId = 1L,
                deviceId = "B000580WCNFF",
                deviceName = "Living Room",
                eventTypeLabel = UiText.Resource(R.string.message_type_motion),
                messageTime = "2026-05-08 14:00:00",
                thumbnailUrl = "https://example.com/preview.jpg"
            ),
            onItemClick = {},
            onItemLongClick = {}
        )
    }
}
