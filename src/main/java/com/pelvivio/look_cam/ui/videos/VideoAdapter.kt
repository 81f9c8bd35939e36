/*
 * Renders a list of video items in a RecyclerView, with each row hosted in its own Compose view.
 * ListAdapter diffs each submitted list, matching rows by path and comparing their contents to
 * decide what to rebind. Each holder sets its Compose content once and keeps the current item in a
 * state value. Binding writes that value, and recycling resets it to null, so the row shows an
 * empty Box until it is bound again. The three constructor callbacks are passed unchanged into
 * every row's composable.
 */
package com.pelvivio.look_cam.ui.videos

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

/**
 * Each callback receives the item that was acted on, and the holder's content captures all three
 * when the holder is created.
 */
class VideoAdapter(
    private val onItemClick: (VideoItemUi) -> Unit,
    private val onItemLongClick: (VideoItemUi) -> Unit,
    private val onCancelDownloadClick: (VideoItemUi) -> Unit
) : ListAdapter<VideoItemUi, VideoAdapter.Vh>(Diff) {
    init {
        // Restoring the saved scroll position is held back until the adapter has items, so a list
        // submitted later still gets its position back.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<VideoItemUi>() {
            override fun areItemsTheSame(oldItem: VideoItemUi, newItem: VideoItemUi): Boolean {
                // Row identity is the path alone, so items that share a path cannot be told apart
                // by the diff.
                return oldItem.path == newItem.path
            }

            override fun areContentsTheSame(oldItem: VideoItemUi, newItem: VideoItemUi): Boolean {
                // Any difference picked up by equals, such as a progress change, triggers a rebind
                // of that row.
                return oldItem == newItem
            }
        }
    }

    inner class Vh(private val composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {
        /**
         * The composition reads this value, so writing it recomposes the row without calling
         * setContent again.
         */
        private val renderState = mutableStateOf<VideoItemUi?>(null)

        init {
            // The composition is torn down when the view leaves the window or is released from the
            // pool, not at every rebind.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            composeView.setContent {
                LookCamComposeTheme {
                    VideoAdapterItem(
                        item = renderState.value,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                        onCancelDownloadClick = onCancelDownloadClick
                    )
                }
            }
        }

        fun bind(item: VideoItemUi) {
            renderState.value = item
        }

        fun clear() {
            // A recycled holder then draws nothing instead of its previous item until
            // onBindViewHolder assigns a new one.
            renderState.value = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            // Rows fill the list's width and take their height from the composed content.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // The holder is cleared before the framework's own recycling handling runs.
        holder.clear()
        super.onViewRecycled(holder)
    }
}

@Composable
private fun VideoAdapterItem(
    item: VideoItemUi?,
    onItemClick: (VideoItemUi) -> Unit,
    onItemLongClick: (VideoItemUi) -> Unit,
    onCancelDownloadClick: (VideoItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null item draws an empty Box with no padding, which is also what the preview shows.
    if (item == null) {
        Box(modifier = modifier)
        return
    }
    // The 8 dp bottom padding spaces one card from the next.
    SdVideoItemCard(
        item,
        onItemClick,
        onItemLongClick,
        onCancelDownloadClick,
        modifier = modifier.padding(bottom = 8.dp)
    )
}

@Preview(showBackground = true)
@Composable
private fun VideoAdapterItemPreview() {
    LookCamComposeTheme {
        VideoAdapterItem(
            item = null,
            onItemClick = {},
            onItemLongClick = {},
            onCancelDownloadClick = {}
        )
    }
}
