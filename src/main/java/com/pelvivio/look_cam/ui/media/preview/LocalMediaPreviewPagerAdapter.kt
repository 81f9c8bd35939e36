/*
 * Feeds a paging RecyclerView (ViewPager2, per its own comment) with one full-size ComposeView per
 * page, keeping each page's composition alive and changing only observable state when a page is
 * rebound. Binding an item writes it to the holder's state. The composed page then hands back its
 * ZoomableImageView through onAttachImage, and the holder shows a Coil load for images, a cached
 * or coroutine-loaded cover frame for videos, or a fixed icon for audio. Each holder tracks one
 * active view, key, Job and Coil Disposable, and clears them before any new load or on recycle.
 * Loading and failure flags flow back into the composition, and the adapter-wide main-thread scope
 * is cancelled when the adapter detaches.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.widget.ZoomableImageView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 本地媒体预览 ViewPager 适配器。
 * 每页复用 Compose 外壳，图片由 ImageView 通过 Coil 加载。
 */
class LocalMediaPreviewPagerAdapter(
    private val onClick: (PreviewMediaItem) -> Unit,
    private val onLongClick: (PreviewMediaItem) -> Unit
) : ListAdapter<PreviewMediaItem, LocalMediaPreviewPagerAdapter.Vh>(diff) {
    /**
     * SupervisorJob keeps one failed child, such as a thumbnail load or a viewed-mark write, from
     * cancelling its siblings; Main.immediate runs launched work inline when already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    companion object {
        // Items are matched by stableId, so a page whose id persists is rebound rather than
        // recreated; full equality decides whether its contents changed.
        private val diff = object : DiffUtil.ItemCallback<PreviewMediaItem>() {
            override fun areItemsTheSame(oldItem: PreviewMediaItem, newItem: PreviewMediaItem): Boolean {
                return oldItem.stableId == newItem.stableId
            }

            override fun areContentsTheSame(oldItem: PreviewMediaItem, newItem: PreviewMediaItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * Both dimensions are MATCH_PARENT because ViewPager2 requires each page to fill the pager.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Cancelling first stops any in-flight load and clears the item before the holder goes to the
     * pool, so a reused page never shows the previous media.
     */
    override fun onViewRecycled(holder: Vh) {
        holder.cancel()
        super.onViewRecycled(holder)
    }

    /**
     * Cancels every coroutine launched for any page, including pending viewed-mark writes.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        scope.cancel()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    inner class Vh(
        private val composeView: ComposeView
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * These three states are read inside setContent, so writing them recomposes the page
         * without a new setContent call.
         */
        private val itemState = mutableStateOf<PreviewMediaItem?>(null)
        private val imageLoadingState = mutableStateOf(false)
        private val imageLoadFailedState = mutableStateOf(false)
        /**
         * Together, job, activeImageView, activePreviewKey and imageRequestDisposable describe the
         * single load this holder currently owns, and clearActiveImage resets all of them at once.
         */
        private var job: Job? = null
        private var activeImageView: ZoomableImageView? = null
        private var activePreviewKey: String? = null
        private var imageRequestDisposable: Disposable? = null

        init {
            // The composition is disposed only when the view leaves the window or is released from
            // the recycled pool, not on each rebind.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            composeView.setContent {
                LookCamComposeTheme {
                    val currentItem = itemState.value
                    LocalMediaPreviewPageItem(
                        item = currentItem,
                        imageLoading = imageLoadingState.value,
                        imageLoadFailed = imageLoadFailedState.value,
                        onAttachImage = ::bindImageView,
                        onReleaseImage = ::releaseImageView,
                        onClick = onClick,
                        onLongClick = onLongClick
                    )
                }
            }
        }

        fun bind(item: PreviewMediaItem) {
            // ViewPager2 使用 RecyclerView 复用页面，切页时只更新状态，避免重建壳组件。
            itemState.value = item
        }

        /**
         * Called from onViewRecycled; setting the item to null lets the composed page render with
         * no item.
         */
        fun cancel() {
            clearActiveImage(clearDrawable = true)
            itemState.value = null
        }

        /**
         * Re-attaching the same view with the same previewKey returns early, so recompositions
         * that call onAttachImage again don't restart a load in progress.
         */
        private fun bindImageView(imageView: ZoomableImageView, item: PreviewMediaItem) {
            if (activeImageView === imageView && activePreviewKey == item.previewKey) {
                return
            }
            clearActiveImage(clearDrawable = true)
            activeImageView = imageView
            activePreviewKey = item.previewKey
            imageView.setImageDrawable(null)
            // The tag records which previewKey owns the view; the Coil listener callbacks compare
            // against it and ignore results for a key the view no longer shows.
            imageView.tag = item.previewKey
            when (item.kind) {
                PreviewMediaKind.Audio -> {
                    imageLoadingState.value = false
                    imageLoadFailedState.value = false
                    imageView.setImageResource(R.drawable.icon_default)
                }

                PreviewMediaKind.Video -> {
                    // 视频需要异步抽取封面帧。
                    imageLoadingState.value = false
                    imageLoadFailedState.value = false
                    bindVideoThumbnail(imageView, item)
                }

                PreviewMediaKind.Image -> bindImage(imageView, item)
            }
        }

        /**
         * Holder state is cleared only when the released view is the active one, but listeners,
         * Coil's request, the drawable and the tag are always stripped from the view itself.
         */
        private fun releaseImageView(imageView: ZoomableImageView) {
            if (activeImageView === imageView) {
                clearActiveImage(clearDrawable = true)
            }
            imageView.setOnClickListener(null)
            imageView.setOnLongClickListener(null)
            CoilUtils.dispose(imageView)
            imageView.setImageDrawable(null)
            imageView.tag = null
        }

        /**
         * The job and request are cancelled before the view reference is dropped; otherwise a late
         * result could still land in a view that now shows another item. The two flags are reset
         * whatever clearDrawable is.
         */
        private fun clearActiveImage(clearDrawable: Boolean) {
            job?.cancel()
            job = null
            imageRequestDisposable?.dispose()
            imageRequestDisposable = null
            activeImageView?.let { CoilUtils.dispose(it) }
            if (clearDrawable) {
                activeImageView?.setImageDrawable(null)
                activeImageView?.tag = null
            }
            activeImageView = null
            activePreviewKey = null
            imageLoadingState.value = false
            imageLoadFailedState.value = false
        }

        private fun bindImage(imageView: ZoomableImageView, item: PreviewMediaItem) {
            // The local path wins over the remote URL, and blank or whitespace-only strings count
            // as absent; for example, a localPath of "  " with a non-blank remoteUrl loads the
            // trimmed remoteUrl.
            val source = item.localPath?.trim().takeUnless { it.isNullOrBlank() }
                ?: item.remoteUrl?.trim().takeUnless { it.isNullOrBlank() }
            // With no source, no request is made and the page is flagged as failed at once.
            if (source.isNullOrBlank()) {
                imageLoadingState.value = false
                imageLoadFailedState.value = true
                return
            }
            imageLoadingState.value = true
            imageLoadFailedState.value = false

            // The message loader is chosen only for immutable remote images with no local path; an
            // immutable item with a local path uses the default Coil loader but still gets the
            // explicit cache keys below.
            val loader = when {
                item.cacheRemoteImageAsImmutable &&
                        item.localPath.isNullOrBlank() -> LookCamImageLoaderFactory.messageImageLoader(imageView.context)

                else -> Coil.imageLoader(imageView.context)
            }

            val request = ImageRequest.Builder(imageView.context)
                .data(source)
                .target(imageView)
                .error(R.drawable.icon_default)
                .fallback(R.drawable.icon_default)
                .crossfade(true)
                .allowHardware(false)
                .listener(
                    object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                            if (imageView.tag == item.previewKey) {
                                imageLoadingState.value = true
                                imageLoadFailedState.value = false
                            }
                        }

                        override fun onCancel(request: ImageRequest) {
                        }

                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            if (imageView.tag == item.previewKey) {
                                imageLoadingState.value = false
                                imageLoadFailedState.value = true
                            }
                        }

                        // On success with a viewedThumbnailKey, the mark is written on
                        // Dispatchers.IO in the adapter scope, so it is dropped if the adapter
                        // detaches first.
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            if (imageView.tag == item.previewKey) {
                                imageLoadingState.value = false
                                imageLoadFailedState.value = false
                                item.viewedThumbnailKey?.let { thumbnailKey ->
                                    scope.launch(Dispatchers.IO) {
                                        ServiceLocator.viewedMediaThumbnailStore
                                            .markViewed(thumbnailKey)
                                    }
                                }
                            }
                        }
                    }
                )
                .apply {
                    // The source string itself becomes both the memory and the disk cache key, so
                    // the same path or URL hits the same cache entry whatever size the request
                    // resolves to.
                    if (item.cacheRemoteImageAsImmutable) {
                        memoryCacheKey(source)
                        diskCacheKey(source)
                        memoryCachePolicy(CachePolicy.ENABLED)
                        diskCachePolicy(CachePolicy.ENABLED)
                        networkCachePolicy(CachePolicy.ENABLED)
                    }
                }
                .build()
            // Keeping the Disposable lets clearActiveImage cancel this request on rebind or
            // recycle.
            imageRequestDisposable = loader.enqueue(request)
        }

        /**
         * A blank or missing path returns silently, leaving the view empty with loading and failed
         * both false, as the caller set them.
         */
        private fun bindVideoThumbnail(imageView: ZoomableImageView, item: PreviewMediaItem) {
            // 展示本地视频的封面帧，优先使用缓存。
            val path = item.localPath?.trim().orEmpty()
            if (path.isBlank() || !File(path).exists()) {
                return
            }
            // The target size is the screen size, clamped to at least 1 pixel per side (for
            // example, 1080 by 2400 on such a display); the same pair is used for the cache lookup
            // and the coroutine load, so both agree.
            val metrics = imageView.resources.displayMetrics
            val targetWidth = metrics.widthPixels.coerceAtLeast(1)
            val targetHeight = metrics.heightPixels.coerceAtLeast(1)
            // A cache hit is shown synchronously, and no job is started.
            LocalMediaThumbnailCache.getCached(path, targetWidth, targetHeight)?.let { cached ->
                imageView.setImageBitmap(cached)
                return
            }
            // The Job is stored so that clearActiveImage can cancel it when the page moves on to
            // another item.
            job = scope.launch {
                loadVideoThumbnail(
                    imageView = imageView,
                    item = item,
                    filePath = path,
                    targetWidth = targetWidth,
                    targetHeight = targetHeight
                )
            }
        }
    }
}
