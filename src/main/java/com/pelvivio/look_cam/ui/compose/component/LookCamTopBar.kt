package com.pelvivio.look_cam.ui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * The app's top bar: a back button when [onBackClick] is given, the title (or [titleContent]),
 * then an optional icon action and [actions]. A centred title keeps clear of both sides by the
 * width of one touch target.
 *
 * @param contentColor colours the title and the back button unless [titleColor] or
 *   [navigationIconTint] say otherwise; by default white over a dark background, else primary text.
 */
@Composable
fun LookCamTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBackClick: (() -> Unit)? = null,
    showBackButton: Boolean = onBackClick != null,
    showDivider: Boolean = false,
    centerTitle: Boolean = false,
    applyStatusBarsPadding: Boolean = false,
    backgroundColor: Color = LookCamComposeColors.surface,
    contentColor: Color = if (backgroundColor.luminance() < 0.5f) Color.White else LookCamComposeColors.textPrimary,
    titleColor: Color = contentColor,
    navigationIconTint: Color = contentColor,
    @DrawableRes actionIconRes: Int? = null,
    actionContentDescription: String? = null,
    onActionClick: (() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val touchSize = dimensionResource(R.dimen.toolbar_action_touch_size)
    val titleInset = touchSize + dimensionResource(R.dimen.toolbar_navigation_slot_margin_start) +
        dimensionResource(R.dimen.toolbar_center_host_horizontal_padding)
    val navigation: @Composable () -> Unit = {
        if (showBackButton && onBackClick != null) {
            IconButton(onClick = onBackClick, modifier = Modifier.size(touchSize)) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.shared_ui_navigate_up),
                    tint = navigationIconTint,
                )
            }
        }
    }
    val titleSlot: @Composable () -> Unit = titleContent ?: {
        Text(
            text = title,
            color = titleColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = if (centerTitle) TextAlign.Center else TextAlign.Start,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    val trailing: @Composable RowScope.() -> Unit = {
        if (actionIconRes != null && onActionClick != null) {
            IconButton(onClick = onActionClick, modifier = Modifier.size(touchSize)) {
                Icon(
                    painter = painterResource(actionIconRes),
                    contentDescription = actionContentDescription,
                    tint = Color.Unspecified,
                )
            }
        }
        actions()
    }
    Column(modifier = modifier.fillMaxWidth().background(backgroundColor)) {
        if (applyStatusBarsPadding) Spacer(Modifier.statusBarsPadding())
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(dimensionResource(R.dimen.top_app_bar_height)),
        ) {
            if (centerTitle) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = titleInset).align(Alignment.Center),
                    contentAlignment = Alignment.Center,
                ) { titleSlot() }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .padding(start = dimensionResource(R.dimen.toolbar_navigation_slot_margin_start)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                navigation()
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = dimensionResource(R.dimen.toolbar_center_host_horizontal_padding)),
                ) {
                    if (!centerTitle) titleSlot()
                }
                trailing()
            }
        }
        if (showDivider) HorizontalDivider(color = LookCamComposeColors.divider)
    }
}
