package com.pelvivio.look_cam.ui.cloud.files

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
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
        // Scroll restoration waits until the list has items, so restoring before data arrives
        // keeps the saved position.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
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
        // Clearing the item stops a recycled holder from rendering the previous row.
        holder.clear()
        super.onViewRecycled(holder)
    }

    inner class Vh(
        composeView: ComposeView,
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * Content is set once per holder; bind only swaps this state, which triggers
         * recomposition.
         */
        private val renderState = mutableStateOf<CloudFileItemUi?>(null)

        init {
            // Inside RecyclerView, the composition survives detach and is disposed when the holder
            // leaves the recycled pool.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    CloudFilesAdapterItem(
                        item = renderState.value,
                        onClick = onItemClick,
                        onLongClick = onItemLongClick,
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
                return oldItem.itemKey == newItem.itemKey
            }

            override fun areContentsTheSame(oldItem: CloudFileItemUi, newItem: CloudFileItemUi): Boolean {
                // Data class equality compares every field, so any progress or selection change
                // rebinds the row.
                return oldItem == newItem
            }
        }
    }
}
