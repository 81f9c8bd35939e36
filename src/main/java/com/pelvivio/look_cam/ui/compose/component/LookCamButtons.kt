/*
 * Themed buttons and chips that share the app's colours: a full-width primary button and two chip
 * styles, a Material filter chip and a pill-shaped segment. Both chips build their label with
 * countedLabel, so "Photos" with count 3 reads "Photos (3)".
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** The full-width blue button that ends a form. */
@Composable
fun LookCamPrimaryActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Disabled, it keeps white text on the blue at 40% alpha, so it looks faded rather than grey.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LookCamComposeColors.themeBlue,
            contentColor = Color.White,
            disabledContainerColor = LookCamComposeColors.themeBlue.copy(alpha = 0.4f),
            disabledContentColor = Color.White,
        ),
    ) {
        Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** A filter chip labelled "text (count)". */
@Composable
fun LookCamFilterChoiceChip(
    text: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the label colours and the selected container colour are overridden; all other chip
    // colours keep the Material defaults.
    FilterChip(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        label = { Text(text = countedLabel(text, count), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = LookCamComposeColors.textSecondary,
            selectedContainerColor = LookCamComposeColors.themeBlueHighlight,
            selectedLabelColor = LookCamComposeColors.themeBlue,
        ),
    )
}

/** One segment of a row of equal tabs, labelled "text (count)"; the selected one is filled. */
@Composable
fun LookCamSegmentedChoiceChip(
    text: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The corner radius of 18dp is half the 36dp height, so the segment is a full pill. An
    // unselected segment gets a 1dp divider-coloured border; a selected one is filled blue and has
    // no border.
    Surface(
        onClick = onClick,
        selected = selected,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) LookCamComposeColors.themeBlue else LookCamComposeColors.surface,
        contentColor = if (selected) Color.White else LookCamComposeColors.textSecondary,
        border = if (selected) null else BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        // Bold marks the selected segment as well as the fill. Long labels end in an ellipsis on
        // one line.
        Text(
            text = countedLabel(text, count),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The count is printed exactly as given, so 0 reads "text (0)".
 */
private fun countedLabel(text: String, count: Int) = "$text ($count)"
