/*
 * Draws a bar of bulk edit actions: a divider, then one row in which each EditAction gets an
 * equal-width column with its icon above a single-line label. A disabled action is faded to
 * DISABLED_ALPHA and ignores taps, and a destructive one uses the error colour for its label, and
 * for its icon too when tintIcon is set.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * One button of [EditBottomActionBar]. [destructive] draws it in the error colour; [tintIcon]
 * tints the icon with the text colour instead of showing the image's own colours.
 */
data class EditAction(
    val id: String,
    @DrawableRes val iconRes: Int,
    val label: String,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val tintIcon: Boolean = false,
    val onClick: () -> Unit,
)

/** The bar of bulk actions shown at the bottom of a list in edit mode, one equal slot each. */
@Composable
fun EditBottomActionBar(
    actions: List<EditAction>,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxWidth(), color = LookCamComposeColors.surface) {
        // The padding is inside the Surface, so the surface colour runs behind the system
        // navigation bar while the buttons stay above it.
        Column(Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = LookCamComposeColors.divider)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                // Each slot has weight 1f, so four actions get a quarter of the width each. An
                // empty list leaves only the divider and a row that is 12dp tall from its padding.
                actions.forEach { action ->
                    val color = if (action.destructive) LookCamComposeColors.error else LookCamComposeColors.textPrimary
                    // The padding comes after clickable, so the 4dp above and below is part of the
                    // touch area.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .alpha(if (action.enabled) 1f else DISABLED_ALPHA)
                            .clickable(enabled = action.enabled, onClick = action.onClick)
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The label below the icon describes the button, so the icon has no
                        // content description of its own.
                        Icon(
                            painter = painterResource(action.iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = if (action.tintIcon) color else Color.Unspecified,
                        )
                        Text(
                            text = action.label,
                            modifier = Modifier.padding(top = 2.dp),
                            color = color,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 0.4 means 40% opacity for a disabled action.
 */
private const val DISABLED_ALPHA = 0.4f
