/*
 * Builds the "More" settings screen: a fixed top bar, a scrolling column of grouped clickable
 * rows, and an optional bottom slot for a promo ad or a fallback cloud promo card. MoreScreen
 * turns the boolean flags in MoreUiState into row lists, and each list becomes one card through
 * MoreRowGroup and MoreRow. The ad slot hosts a FrameLayout through AndroidView and hands it to
 * caller callbacks. The container is stored once it is created, so later resume, pause and dispose
 * events reach the same view.
 */
package com.pelvivio.look_cam.ui.more

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Stateless screen: every click and every ad lifecycle step goes out through a callback, and what
 * is shown comes only from state and languageLabel.
 */
@Composable
internal fun MoreScreen(
    state: MoreUiState,
    onAboutClick: () -> Unit,
    onLanguageClick: () -> Unit,
    onVersionRowLongClick: () -> Unit,
    onTutorialClick: () -> Unit,
    onFaqClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onReviewClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onAppLogsClick: () -> Unit,
    onPushDiagnosticsClick: () -> Unit,
    onCloudPromoClick: () -> Unit,
    onPromoAdBind: (ViewGroup) -> Unit,
    onPromoAdResume: (ViewGroup) -> Unit,
    onPromoAdPause: (ViewGroup) -> Unit,
    onPromoAdDispose: (ViewGroup) -> Unit,
    languageLabel: String,
    modifier: Modifier = Modifier
) {
    // The info group is not gated by any flag, so it always holds exactly the language row, with
    // the current language shown on the right.
    val infoRows = listOf(
        MoreRowUi(
            label = UiText.Resource(R.string.global_more_language),
            iconRes = R.drawable.more_icon_language,
            trailingText = languageLabel,
            onClick = onLanguageClick
        )
    )
    // Rows are added in a fixed order, so the screen order comes from these if-blocks, not from
    // the state. With showAbout false and showFaq true, the list holds only the tutorial row (if
    // showTutorial) followed by FAQ.
    val about = buildList {
        // The About row is the only row with a long-click, and it shows state.appVersion as its
        // trailing text.
        if (state.showAbout) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.global_more_about),
                    iconRes = R.drawable.more_icon_about,
                    trailingText = state.appVersion,
                    onClick = onAboutClick,
                    onLongClick = onVersionRowLongClick
                )
            )
        }
        if (state.showTutorial) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.global_more_guide),
                iconRes = R.drawable.more_icon_help,
                onClick = onTutorialClick
            ))
        }
        if (state.showFaq) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.global_more_faq),
                iconRes = R.drawable.more_icon_faq,
                onClick = onFaqClick
            ))
        }
    }
    // Support rows are collected the same way. The log and push diagnostics rows only appear when
    // their flags are set.
    val support = buildList {
        if (state.showPrivacy) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.global_more_privacy),
                iconRes = R.drawable.more_icon_privacy,
                onClick = onPrivacyClick
            ))
        }
        if (state.showReview) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.global_more_rate_us),
                iconRes = R.drawable.more_icon_review,
                onClick = onReviewClick
            ))
        }
        if (state.showFeedback) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.global_more_feedback),
                iconRes = R.drawable.more_icon_feedback,
                onClick = onFeedbackClick
            ))
        }
        if (state.showAppLogs) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.log_compass_title),
                iconRes = R.drawable.more_icon_log,
                onClick = onAppLogsClick
            ))
        }
        if (state.showPushDiagnostics) {
            add(MoreRowUi(
                label = UiText.Resource(R.string.push_diagnostics_title),
                iconRes = R.mipmap.refresh_icon,
                onClick = onPushDiagnosticsClick
            ))
        }
    }
    // Outer column with three parts stacked vertically: top bar, scrolling rows, and the bottom
    // promo slot.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        Column(Modifier.fillMaxWidth()) {
            // The back button is hidden, so the empty onBackClick is never reachable. The title is
            // drawn by the custom titleContent, in theme blue, bold, on a single line.
            LookCamTopBar(
                title = state.title.asStringResource(),
                onBackClick = {},
                showBackButton = false,
                showDivider = true,
                titleContent = {
                    Text(
                        text = state.title.asStringResource(),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            )
        }
        // weight(1f) gives the scrolling area all the height left over, which keeps the promo slot
        // pinned at the bottom. padding comes after verticalScroll, so the 16dp inset sits inside
        // the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            MoreRowGroup(rows = infoRows)
            // An empty group is skipped entirely, so no empty card is drawn. The 14dp top gap is
            // only applied to groups that follow another one.
            if (about.isNotEmpty()) MoreRowGroup(
                rows = about,
                modifier = Modifier.padding(top = 14.dp)
            )
            if (support.isNotEmpty()) MoreRowGroup(
                rows = support,
                modifier = Modifier.padding(top = 14.dp)
            )
        }
        // When both flags are false the slot leaves composition. This releases the AndroidView and
        // runs the ad dispose callbacks.
        if (state.showPromoAd || state.showCloudFallback) {
            MoreBottomPromoSlot(
                showPromoAd = state.showPromoAd,
                showCloudFallback = state.showCloudFallback,
                cloudPromoSummary = state.cloudPromoSummary.asStringResource(),
                onCloudPromoClick = onCloudPromoClick,
                onPromoAdBind = onPromoAdBind,
                onPromoAdResume = onPromoAdResume,
                onPromoAdPause = onPromoAdPause,
                onPromoAdDispose = onPromoAdDispose,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Overlays the ad container and the cloud card in one Box at TopStart. When both are shown, the
 * card is drawn on top of the ad view.
 */
@Composable
private fun MoreBottomPromoSlot(
    showPromoAd: Boolean,
    showCloudFallback: Boolean,
    cloudPromoSummary: String,
    onCloudPromoClick: () -> Unit,
    onPromoAdBind: (ViewGroup) -> Unit,
    onPromoAdResume: (ViewGroup) -> Unit,
    onPromoAdPause: (ViewGroup) -> Unit,
    onPromoAdDispose: (ViewGroup) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The container is always composed inside the slot, even when showPromoAd is false. This
        // keeps the same FrameLayout alive while only its visibility and height change.
        MorePromoAdContainer(
            showPromoAd = showPromoAd,
            onPromoAdBind = onPromoAdBind,
            onPromoAdResume = onPromoAdResume,
            onPromoAdPause = onPromoAdPause,
            onPromoAdDispose = onPromoAdDispose,
            modifier = Modifier.fillMaxWidth()
        )
        if (showCloudFallback) {
            MoreCloudPromoCard(
                cloudPromoSummary = cloudPromoSummary,
                onClick = onCloudPromoClick,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Hosts the native ad view and connects its lifecycle to the caller's ad callbacks.
 */
@Composable
private fun MorePromoAdContainer(
    showPromoAd: Boolean,
    onPromoAdBind: (ViewGroup) -> Unit,
    onPromoAdResume: (ViewGroup) -> Unit,
    onPromoAdPause: (ViewGroup) -> Unit,
    onPromoAdDispose: (ViewGroup) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keeps the created ad container so lifecycle callbacks can reach it.
    val container = remember { arrayOfNulls<ViewGroup>(1) }
    // factory runs once per view instance. It sets the initial visibility, stores the view for the
    // lifecycle handler, and then calls onPromoAdBind so the caller can fill it.
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                // Visibility is set here as well as in update, so the first frame already matches
                // showPromoAd.
                visibility = if (showPromoAd) View.VISIBLE else View.GONE
                container[0] = this
                onPromoAdBind(this)
            }
        },
        modifier = if (showPromoAd) modifier else modifier.height(0.dp),
        onRelease = { view ->
            view.removeAllViews()
            onPromoAdDispose(view)
        },
        update = { it.visibility = if (showPromoAd) View.VISIBLE else View.GONE }
    )
    // Only resume and pause are forwarded; all other lifecycle events are ignored.
    LegacyViewLifecycleEffect(onEvent = { event ->
        when (event) {
            // container[0] stays null until the factory has run. An event that arrives before that
            // is dropped by ?.let.
            Lifecycle.Event.ON_RESUME -> container[0]?.let(onPromoAdResume)
            Lifecycle.Event.ON_PAUSE -> container[0]?.let(onPromoAdPause)
            else -> Unit
        }
    }, onDispose = { container[0]?.let(onPromoAdDispose) })
}

/**
 * Full-width card with square corners and 2dp elevation that shows the fallback promo image and
 * sends taps to onClick.
 */
@Composable
private fun MoreCloudPromoCard(
    cloudPromoSummary: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    LookCamInteractiveCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        containerColor = LookCamComposeColors.surface,
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The image scales to the card width with FillWidth, so its height follows the image
            // aspect ratio. cloudPromoSummary is used as the accessibility description.
            Image(
                painter = painterResource(R.drawable.more_cloud_promo_fallback),
                contentDescription = cloudPromoSummary,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
            Spacer(Modifier.width(1.dp))
        }
    }
}

/**
 * Draws a list of rows inside one section card, with thin dividers between rows.
 */
@Composable
private fun MoreRowGroup(
    rows: List<MoreRowUi>,
    modifier: Modifier = Modifier
) {
    LookCamSettingsSectionCard(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            rows.forEachIndexed { index, row ->
                MoreRow(row)
                // A divider goes only between rows, never after the last one. With three rows,
                // indices 0 and 1 get a divider and index 2, the lastIndex, does not. The 40dp
                // start inset keeps the divider from running under the icon column.
                if (index < rows.lastIndex) HorizontalDivider(
                    modifier = Modifier.padding(start = 40.dp),
                    thickness = 0.5f.dp,
                    color = LookCamComposeColors.divider
                )
            }
        }
    }
}

/**
 * Lays out one row from left to right: icon, label, optional trailing text, then a chevron. The
 * minimum height is 56dp and both clicks come from the MoreRowUi.
 */
@Composable
private fun MoreRow(ui: MoreRowUi) {
    LookCamSettingsClickableRow(
        onClick = ui.onClick,
        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
        onLongClick = ui.onLongClick,
        minHeight = 56.dp
    ) {
        // contentDescription is null, so screen readers skip the icon and read only the label.
        Icon(
            painter = painterResource(ui.iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary
        )
        // weight(1f) lets the label take the leftover width, so the trailing text and chevron keep
        // their size and a long label is cut with an ellipsis instead.
        Text(
            text = ui.label.asStringResource(),
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Trailing text is left out when it is null, empty or whitespace only. Rows built without
        // trailingText therefore show only the label and chevron.
        if (!ui.trailingText.isNullOrBlank()) Text(
            text = ui.trailingText,
            modifier = Modifier.padding(end = 8.dp),
            color = LookCamComposeColors.textSecondary,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary
        )
    }
}

/**
 * Preview of the screen with the log and push diagnostics rows enabled, no-op callbacks and a
 * fixed language label.
 */
@Preview(showBackground = true)
@Composable
private fun MoreScreenPreview() {
    LookCamComposeTheme {
        // Fields of MoreUiState that are not named here keep their defaults, so the preview only
        // shows the rows and promo those defaults enable.
        MoreScreen(
            state = MoreUiState(showAppLogs = true, showPushDiagnostics = true),
            onAboutClick = {},
            onLanguageClick = {},
            onVersionRowLongClick = {},
            onTutorialClick = {},
            onFaqClick = {},
            onPrivacyClick = {},
            onReviewClick = {},
            onFeedbackClick = {},
            onAppLogsClick = {},
            onPushDiagnosticsClick = {},
            onCloudPromoClick = {},
            onPromoAdBind = {},
            onPromoAdResume = {},
            onPromoAdPause = {},
            onPromoAdDispose = {},
            languageLabel = "English"
        )
    }
}
