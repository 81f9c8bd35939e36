/*
 * Draws small one-line text badges: LookCamTextBadge paints a filled, shaped background behind
 * padded text, and the two thumbnail variants call it with fixed colors, shapes and type sizes.
 * Text too long for the available width is kept to one line and ends in an ellipsis.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes first in the chain, so any size, offset or click handling it adds
 * applies outside the badge's own background and padding.
 */
@Composable
fun LookCamTextBadge(
    text: String,
    contentColor: Color,
    containerColor: Color,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
    horizontalPadding: Dp = 8.dp,
    verticalPadding: Dp = 3.dp,
    fontSize: TextUnit = 11.sp,
    lineHeight: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.Bold,
) {
    // The background is applied before the padding, so the fill covers the padded area; reversing
    // the order would shrink the colored area to the text alone.
    Text(
        text = text,
        modifier = modifier
            .background(containerColor, shape)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        color = contentColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The fill is near-black with alpha 0xCC (about 80% opaque), and the vertical padding is 2.dp, one
 * less than the default.
 */
@Composable
fun LookCamThumbnailCornerBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    LookCamTextBadge(
        text = text,
        contentColor = Color.White,
        containerColor = Color(0xCC111827),
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        horizontalPadding = 8.dp,
        verticalPadding = 2.dp,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A 999.dp corner radius is larger than half of this badge's height, and Compose clamps corner
 * radii to half the shape's size, so the badge is drawn as a pill with fully rounded ends.
 */
@Composable
fun LookCamThumbnailNetworkBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    LookCamTextBadge(
        text = text,
        contentColor = Color.White,
        containerColor = Color.Black.copy(alpha = 0.7f),
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        horizontalPadding = 8.dp,
        verticalPadding = 3.dp,
        fontSize = 10.sp,
        lineHeight = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
