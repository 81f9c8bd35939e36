/*
 * Shared Compose panels for refresh-style screen states: a general panel plus loading, error and
 * blocked variants built on it. Each one hands its modifier, padding and container color to
 * RefreshStateBody and passes its child composables as the trailing lambda. The panel stacks an 88
 * dp illustration card, a bold title, an optional message and an optional action button. The error
 * and blocked variants pick an illustration by checking whether the message contains certain
 * localized error strings, ignoring case, and show a retry button only when given a retry
 * callback. Illustration kinds resolve to mipmap drawables through a private extension.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamInlineLoadingIndicator
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Only title is required; the message line and the button each drop out when their inputs are
 * missing, so callers can pass nulls instead of branching. Either illustrationType or the
 * illustration slot fills the card.
 */
@Composable
fun RefreshStatePanel(
    modifier: Modifier = Modifier,
    title: String,
    message: String? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.surface,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    illustrationType: RefreshStateIllustration? = null,
    illustration: @Composable BoxScope.() -> Unit = {}
) {
    // The caller's modifier goes only to RefreshStateBody; each child below starts from a fresh
    // Modifier.
    RefreshStateBody(
        modifier = modifier,
        containerColor = containerColor,
        contentPadding = contentPadding
    ) {
        // Flat tile tinted with theme blue at 8% alpha and no elevation; its 12 dp inner padding
        // leaves a centered square for the artwork.
        Card(
            modifier = Modifier.size(88.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = LookCamComposeColors.themeBlue.copy(alpha = 0.08f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                // A known illustration type takes precedence over custom content
                if (illustrationType != null) {
                    RefreshStateIllustrationGraphic(illustrationType = illustrationType)
                } else {
                    // The slot runs in BoxScope, so custom content can use align; its default is
                    // empty, which leaves the card blank when neither input is supplied.
                    illustration()
                }
            }
        }
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        // isNullOrBlank smart-casts message to String inside the block, and a whitespace-only
        // message is skipped like null. Long text stops at four lines with an ellipsis.
        if (!message.isNullOrBlank()) {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4
            )
        }
        // Both a non-blank label and a callback are needed. For example, a callback with a null or
        // "  " label shows no button, so there is never an unlabeled button or one that does
        // nothing.
        if (actionLabel != null && onAction != null && actionLabel.isNotBlank()) {
            Button(
                onClick = onAction,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .widthIn(min = 120.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.themeBlue,
                    contentColor = Color.White
                )
            ) {
                Text(
                    text = actionLabel,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Defaults are read from string resources during composition. Unlike the panel, there is no
 * illustration card or action, and the default container color is background rather than surface.
 */
@Composable
fun RefreshLoadingState(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.background,
    title: String = androidx.compose.ui.res.stringResource(R.string.state_loading_title),
    message: String = androidx.compose.ui.res.stringResource(R.string.state_loading_message)
) {
    RefreshStateBody(
        modifier = modifier,
        containerColor = containerColor,
        contentPadding = contentPadding
    ) {
        LookCamInlineLoadingIndicator(Modifier, 32, 2)
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )
        // message is non-null here, so only blankness is checked. It is capped at two lines,
        // against the panel's four.
        if (message.isNotBlank()) {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/**
 * The message drives both the shown text and the illustration choice. allowNetworkIllustration
 * lets callers keep the generic art even for network-like messages.
 */
@Composable
fun RefreshErrorState(
    modifier: Modifier = Modifier,
    message: String,
    onRetryClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.background,
    title: String = androidx.compose.ui.res.stringResource(R.string.state_error_title),
    allowNetworkIllustration: Boolean = true
) {
    // Conditions are tried top to bottom and the first match wins. A message that mentions both a
    // password error and a network error therefore gets the password illustration. Matching is by
    // substring against localized strings, so it follows the current locale.
    val illustration = when {
        message.contains(androidx.compose.ui.res.stringResource(R.string.device_status_password_error), ignoreCase = true) ||
            message.contains(androidx.compose.ui.res.stringResource(R.string.live_view_error_password), ignoreCase = true) ||
            message.contains(androidx.compose.ui.res.stringResource(R.string.password_error_dialog_title), ignoreCase = true) ->
            RefreshStateIllustration.DevicePasswordError
        // Network matching is gated by the flag. For example, a message containing the
        // request-timeout text yields NetworkError by default but GenericError when
        // allowNetworkIllustration is false.
        allowNetworkIllustration &&
            (
                message.contains(androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.common.R.string.common_error_network), ignoreCase = true) ||
                    message.contains(androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.common.R.string.common_error_host_unreachable), ignoreCase = true) ||
                    message.contains(androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.common.R.string.common_error_connect_failed), ignoreCase = true) ||
                    message.contains(androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.common.R.string.common_error_request_timeout), ignoreCase = true) ||
                    message.contains(androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.common.R.string.common_error_secure_connection_failed), ignoreCase = true)
                ) ->
            RefreshStateIllustration.NetworkError
        else -> RefreshStateIllustration.GenericError
    }

    // A blank message is replaced by the default error text for display, but the illustration was
    // already chosen from the original text. The trailing empty lambda fills the slot, which the
    // panel ignores because illustrationType is always non-null here.
    RefreshStatePanel(
        modifier = modifier,
        title = title,
        message = message.ifBlank { androidx.compose.ui.res.stringResource(R.string.state_error_message_default) },
        contentPadding = contentPadding,
        containerColor = containerColor,
        actionLabel = onRetryClick?.let { androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.base.R.string.base_retry) },
        onAction = onRetryClick,
        illustrationType = illustration
    ) {}
}

/**
 * Same shape as the error variant, but it uses surface as the default color, its own title and
 * default message, and no network check. Any message that is not a password error shows the
 * device-offline art.
 */
@Composable
fun RefreshBlockedState(
    message: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.surface,
    title: String = androidx.compose.ui.res.stringResource(R.string.state_blocked_title),
    onRetryClick: (() -> Unit)? = null
) {
    // The password match repeats the one in RefreshErrorState. Both variants pick
    // DevicePasswordError for the same messages only while the three string lists stay identical.
    val illustration = when {
        message.contains(androidx.compose.ui.res.stringResource(R.string.device_status_password_error), ignoreCase = true) ||
            message.contains(androidx.compose.ui.res.stringResource(R.string.live_view_error_password), ignoreCase = true) ||
            message.contains(androidx.compose.ui.res.stringResource(R.string.password_error_dialog_title), ignoreCase = true) ->
            RefreshStateIllustration.DevicePasswordError
        else -> RefreshStateIllustration.DeviceOffline
    }

    // Same wiring as the error variant: the retry label appears only with a callback, and a blank
    // message is replaced by the blocked default.
    RefreshStatePanel(
        modifier = modifier,
        title = title,
        message = message.ifBlank { androidx.compose.ui.res.stringResource(R.string.state_blocked_message_default) },
        contentPadding = contentPadding,
        containerColor = containerColor,
        actionLabel = onRetryClick?.let { androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.base.R.string.base_retry) },
        onAction = onRetryClick,
        illustrationType = illustration
    ) {}
}

/**
 * contentDescription is null, so the image is treated as decorative and the title text carries the
 * meaning. Fit scaling keeps the mipmap's aspect ratio within 72 dp.
 */
@Composable
private fun RefreshStateIllustrationGraphic(
    illustrationType: RefreshStateIllustration,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(id = illustrationType.drawableRes()),
        contentDescription = null,
        modifier = modifier.size(72.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Because this when is used as an expression without an else, it must cover every
 * RefreshStateIllustration value. Adding a value will not compile until a drawable is mapped here.
 */
private fun RefreshStateIllustration.drawableRes(): Int =
    when (this) {
        // DeviceEmpty, PhotoEmpty, VideoEmpty, MessageEmpty and CloudEmpty are never picked by the
        // variants in this file; they reach the panel only when a caller passes illustrationType
        // directly.
        RefreshStateIllustration.DeviceEmpty -> R.mipmap.ic_state_device_empty
        RefreshStateIllustration.DeviceOffline -> R.mipmap.ic_state_device_offline
        RefreshStateIllustration.DevicePasswordError -> R.mipmap.ic_state_device_password_error
        RefreshStateIllustration.PhotoEmpty -> R.mipmap.ic_state_photo_empty
        RefreshStateIllustration.VideoEmpty -> R.mipmap.ic_state_video_empty
        RefreshStateIllustration.MessageEmpty -> R.mipmap.ic_state_message_empty
        RefreshStateIllustration.CloudEmpty -> R.mipmap.ic_state_cloud_empty
        RefreshStateIllustration.NetworkError -> R.mipmap.ic_state_network_error
        RefreshStateIllustration.GenericError -> R.mipmap.ic_state_generic_error
    }
