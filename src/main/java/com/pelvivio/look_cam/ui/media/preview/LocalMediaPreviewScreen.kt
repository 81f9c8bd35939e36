/*
 * Draws the full-screen media preview in Compose around Android views. LocalMediaPreviewScreen
 * hosts a ViewPager2 whose adapter is bound and released through callbacks, with a translucent top
 * bar over it. LocalMediaPreviewPageItem is one page: a ZoomableImageView plus overlays. Neither
 * composable loads media itself: the caller attaches images to the views and supplies the loading
 * and failure flags, and the chrome state sets the texts and decides whether the actions menu can
 * open.
 */
package com.pelvivio.look_cam.ui.media.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.widget.ZoomableImageView

/**
 * The full-screen preview: a dark pager (a ViewPager2 the route entry binds its adapter to) under
 * a bar with back, the current item's title and counter, and the item's actions.
 */
@Composable
fun LocalMediaPreviewScreen(
    chromeState: LocalMediaPreviewChromeState,
    onBack: () -> Unit,
    onMoreClick: () -> Unit,
    onBindPager: (ViewPager2) -> Unit,
    onReleasePager: (ViewPager2) -> Unit,
) {
    // The pager is the first child and the bar the last, so the Box draws the bar on top of the
    // pages instead of pushing them down.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The pager is created once by factory. onBindPager is the update callback, which can run
        // again on recomposition, so binding has to cope with a pager that is already bound.
        AndroidView(
            factory = { context -> ViewPager2(context) },
            update = onBindPager,
            onRelease = onReleasePager,
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .statusBarsPadding()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(chromeState.titleText, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                chromeState.subtitleText?.let {
                    Text(it, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
            // The menu button is enabled only when the state allows actions and at least one
            // action applies. With moreActionsEnabled true but all four can-flags false, it stays
            // disabled and grey. The tint repeats the same check.
            val hasAction = chromeState.canShareCurrent || chromeState.canSaveCurrent ||
                chromeState.canDeleteCurrent || chromeState.canOpenCurrentInBrowser
            IconButton(onClick = onMoreClick, enabled = chromeState.moreActionsEnabled && hasAction) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.media_preview_more),
                    tint = if (chromeState.moreActionsEnabled && hasAction) Color.White else Color.Gray,
                )
            }
        }
    }
}

/**
 * One pager page: the item in a [ZoomableImageView] that the adapter loads ([onAttachImage]) and
 * clears ([onReleaseImage]); a tap or long press on it goes to [onClick] / [onLongClick]. Videos
 * carry a play mark, loading shows a spinner and a failed image a message.
 */
@Composable
fun LocalMediaPreviewPageItem(
    item: PreviewMediaItem?,
    imageLoading: Boolean,
    imageLoadFailed: Boolean,
    onAttachImage: (ZoomableImageView, PreviewMediaItem) -> Unit,
    onReleaseImage: (ZoomableImageView) -> Unit,
    onClick: (PreviewMediaItem) -> Unit,
    onLongClick: (PreviewMediaItem) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { context -> ZoomableImageView(context) },
            update = { view ->
                if (item != null) {
                    // Attaching and setting the listeners happen on every update, so they always
                    // refer to the item this page holds now. A null item leaves the view
                    // untouched.
                    onAttachImage(view, item)
                    view.setOnClickListener { onClick(item) }
                    view.setOnLongClickListener {
                        onLongClick(item)
                        // Returning true consumes the long press, so no click follows it.
                        true
                    }
                }
            },
            onRelease = onReleaseImage,
            modifier = Modifier.fillMaxSize(),
        )
        // Only one overlay shows, picked in this order. A video always gets the play mark, even
        // while loading or after a failure. For other items the spinner wins when both loading and
        // failed are set.
        when {
            item == null -> Unit
            item.kind == PreviewMediaKind.Video -> Image(
                painter = painterResource(R.drawable.ic_play_overlay),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
            )
            imageLoading -> CircularProgressIndicator(color = Color.White)
            imageLoadFailed -> Text(stringResource(R.string.media_preview_load_failed), color = Color.White)
        }
    }
}
