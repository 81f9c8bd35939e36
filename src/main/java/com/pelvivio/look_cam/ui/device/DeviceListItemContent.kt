/*
 * Draws the device row at a given index as a DeviceCard. It passes the shared interaction flag and
 * the four click callbacks through unchanged. The index must fall within items. The LazyItemScope
 * parameter is not used.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeviceListItemContent(
    private val items: List<DeviceRowUi>,
    private val deviceInteractionEnabled: Boolean,
    private val onDeviceClick: (DeviceRowUi) -> Unit,
    private val onActionsClick: (DeviceRowUi) -> Unit,
    private val onCloudClick: (DeviceRowUi) -> Unit,
    private val onTimeFlagClick: (DeviceRowUi) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException here.
        val ui = items[index]
        // The 8 dp bottom padding separates consecutive cards in the list.
        DeviceCard(
            ui = ui,
            interactionEnabled = deviceInteractionEnabled,
            onClick = onDeviceClick,
            onActionsClick = onActionsClick,
            onCloudClick = onCloudClick,
            onTimeFlagClick = onTimeFlagClick,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }
}
