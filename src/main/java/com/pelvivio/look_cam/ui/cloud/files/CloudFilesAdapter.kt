/*
 * Shows the cloud file list in a RecyclerView. Each row is a ComposeView that renders a
 * CloudFileItemUi through CloudFileItemCard. Rows are diffed by itemKey. Each holder creates its
 * composition once and then only swaps a snapshot state value on bind and recycle. Click,
 * long-click and action callbacks go straight from the adapter into every row's composable.
 */
package com.pelvivio.look_cam.ui.cloud.files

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

class CloudFilesAdapter(
    private val onItemClick: (CloudFileItemUi) -> Unit,
    private val onItemLongClick: (CloudFileItemUi) -> Unit,
    private val onActionClick: (CloudFileItemUi) -> Unit,
) : ListAdapter<CloudFileItemUi, CloudFilesAdapter.Vh>(Diff) {
    init {
        // RecyclerView waits to restore saved scroll state until the adapter has items, so a list
        // filled after restoration still returns to its old position.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            // Rows take the full parent width, and their height comes from the composed content.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // Clearing before handing the holder back makes a reused row render an empty Box until its
        // next bind, not the previous file.
        holder.clear()
        super.onViewRecycled(holder)
    }

    inner class Vh(
        composeView: ComposeView,
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * The composition reads this state, so bind and clear trigger recomposition of the
         * existing content and setContent runs only once per holder.
         */
        private val renderState = mutableStateOf<CloudFileItemUi?>(null)

        init {
            // With this strategy the composition survives while the holder sits in the recycled
            // view pool. It is disposed only when the view leaves the window outside a pool, or
            // when the pool releases it.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    CloudFilesAdapterItem(
                        ui = renderState.value,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                        onActionClick = onActionClick,
                    )
                }
            }
        }

        fun bind(item: CloudFileItemUi) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<CloudFileItemUi>() {
            override fun areItemsTheSame(oldItem: CloudFileItemUi, newItem: CloudFileItemUi): Boolean {
                // Two items with the same fileId but different local paths count as separate rows,
                // because itemKey includes the path.
                return oldItem.itemKey == newItem.itemKey
            }

            override fun areContentsTheSame(oldItem: CloudFileItemUi, newItem: CloudFileItemUi): Boolean {
                // Data class equality compares every field, so any change, such as progressPercent
                // going from 40 to 41, rebinds the row.
                return oldItem == newItem
            }
        }
    }
}

/**
 * 是否为旧版 CS 流格式的云端文件。
 */
fun CloudFileItemUi.isLegacyCsStream(): Boolean {
    return format == CloudFileFormat.LegacyCsStream
}

@Composable
private fun CloudFilesAdapterItem(
    ui: CloudFileItemUi?,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // After clear the holder has no item, so an empty Box stands in with no padding and no click
    // handling.
    if (ui == null) {
        Box(modifier = modifier)
    } else {
        CloudFileItemCard(
            item = ui,
            onItemClick = onItemClick,
            onItemLongClick = onItemLongClick,
            onActionClick = onActionClick,
            modifier = modifier.padding(bottom = 8.dp),
        )
    }
}

@Preview
@Composable
private fun CloudFilesAdapterItemPreview() {
    LookCamComposeTheme {
        val item = cloudFilesPreviewItem
        CloudFilesAdapterItem(
            ui = item,
            onItemClick = {},
            onItemLongClick = {},
            onActionClick = {},
        )
    }
}
