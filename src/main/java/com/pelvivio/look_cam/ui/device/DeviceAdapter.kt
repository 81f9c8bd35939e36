/*
 * Shows device rows in a RecyclerView by hosting a Compose DeviceCard inside each ViewHolder's
 * ComposeView. Each holder sets its content once and keeps the current row in a Compose state.
 * Binding writes the row into that state, and recycling writes null. The composition reads that
 * state, so it redraws without calling setContent again. DiffUtil matches rows by deviceId and
 * compares their contents with equals. The adapter passes its five callbacks unchanged to every
 * card.
 */
package com.pelvivio.look_cam.ui.device

import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class DeviceAdapter(
    private val onDeviceClick: (DeviceRowUi) -> Unit,
    private val onActionsClick: (DeviceRowUi) -> Unit,
    private val onCloudClick: (DeviceRowUi) -> Unit,
    private val onTimeFlagClick: (DeviceRowUi) -> Unit,
    private val onItemLongClick: (DeviceRowUi) -> Unit,
) : ListAdapter<DeviceRowUi, DeviceAdapter.Vh>(Diff) {

    /**
     * The width fills the list and the height wraps its content, so each card sets its own row
     * height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * The state is nulled before the holder goes to the pool, so the old row is not kept and a
     * reused holder shows an empty placeholder until bind runs again.
     */
    override fun onViewRecycled(holder: Vh) {
        holder.clear()
        super.onViewRecycled(holder)
    }

    inner class Vh(composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {
        /**
         * The composition reads this value in setContent, so each bind or clear recomposes only
         * this row.
         */
        private val renderState = mutableStateOf<DeviceRowUi?>(null)

        init {
            // The composition is disposed when the view detaches from the window or the recycler
            // pool releases the holder.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    DeviceAdapterItem(
                        item = renderState.value,
                        onDeviceClick = onDeviceClick,
                        onActionsClick = onActionsClick,
                        onCloudClick = onCloudClick,
                        onTimeFlagClick = onTimeFlagClick,
                        onItemLongClick = onItemLongClick,
                    )
                }
            }
        }

        fun bind(item: DeviceRowUi) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    private companion object {
        val Diff: DiffUtil.ItemCallback<DeviceRowUi> = object : DiffUtil.ItemCallback<DeviceRowUi>() {
            // Rows with the same deviceId are treated as one item, so a changed row is updated in
            // place rather than removed and inserted.
            override fun areItemsTheSame(oldItem: DeviceRowUi, newItem: DeviceRowUi): Boolean =
                oldItem.deviceId == newItem.deviceId

            // A row is rebound only when equals reports a difference between the old and new row.
            override fun areContentsTheSame(oldItem: DeviceRowUi, newItem: DeviceRowUi): Boolean =
                oldItem == newItem
        }
    }
}

@Composable
private fun DeviceAdapterItem(
    item: DeviceRowUi?,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
    onItemLongClick: (DeviceRowUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Empty placeholder while no item is bound to the holder
    if (item == null) {
        Box(modifier)
        return
    }
    // The card always shows a drag handle and gets 8dp of bottom padding as spacing between rows.
    DeviceCard(
        ui = item,
        showDragHandle = true,
        onClick = onDeviceClick,
        onActionsClick = onActionsClick,
        onCloudClick = onCloudClick,
        onTimeFlagClick = onTimeFlagClick,
        modifier = modifier.padding(bottom = 8.dp),
        onLongClick = onItemLongClick,
    )
}

/**
 * Renders one offline card with fixed sample values and no-op callbacks, without the adapter or
 * its holder state.
 */
@Preview(showBackground = true)
@Composable
private fun DeviceAdapterItemPreview() {
    LookCamComposeTheme {
        DeviceCard(
            ui = DeviceRowUi(
                deviceId = 1,
                initial = "N",
                name = "Кухня",
                subtitle = "IP 192.168.1.10 · офлайн",
                isOnline = false,
                alarmVisible = false,
                faultVisible = false,
                showActions = true,
            ),
            showDragHandle = true,
            onClick = {},
            onActionsClick = {},
            onCloudClick = {},
            onTimeFlagClick = {},
            modifier = Modifier,
            onLongClick = {},
        )
    }
}
