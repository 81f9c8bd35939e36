/*
 * Provides two loading visuals in the app's theme blue. One is a small inline spinner. The other
 * is a full-area Bluetooth scanning view. That view drives two concentric circles from a single
 * infinite transition, so their growth and fading stay in step. It centres a Bluetooth-camera icon
 * over the circles and puts a scanning label below.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * The Int size and strokeWidth are turned into dp, so the default 24 gives a 24 dp spinner. The
 * size is appended after the caller's modifier.
 */
@Composable
fun LookCamInlineLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Int = 24,
    strokeWidth: Int = 2,
) {
    CircularProgressIndicator(
        modifier = modifier.size(size.dp),
        color = LookCamComposeColors.themeBlue,
        strokeWidth = strokeWidth.dp,
    )
}

@Composable
fun LookCamBleScanningIndicator(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "ble-scan")
    // The scale grows from 0.62 to 1.0 over 1600 ms and then jumps back (Restart) instead of
    // reversing, which gives a repeating outward pulse.
    val ringRadius by transition.animateFloat(
        initialValue = 0.62f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ble-scan-radius",
    )
    // Same duration and repeat mode as the radius, so the rings are faintest (0.04) exactly when
    // widest and snap back to 0.36 when they shrink.
    val ringAlpha by transition.animateFloat(
        initialValue = 0.36f,
        targetValue = 0.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ble-scan-alpha",
    )
    // Read here: the Canvas draws outside composition, where the theme's colours can't be read.
    val ringColor = LookCamComposeColors.themeBlue

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(112.dp),
            contentAlignment = Alignment.Center,
        ) {
            // In the 112 dp box, the outer ring's radius runs from 112 × 0.42 × 0.62 ≈ 29 dp to
            // about 47 dp. The inner ring runs from about 20 dp to about 32.5 dp.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawCircle(
                    color = ringColor.copy(alpha = ringAlpha),
                    radius = size.minDimension * 0.42f * ringRadius,
                )
                // Drawn second, so it sits over the outer ring at 65% of its alpha, and the
                // overlap makes the centre more opaque.
                drawCircle(
                    color = ringColor.copy(alpha = ringAlpha * 0.65f),
                    radius = size.minDimension * 0.29f * ringRadius,
                )
            }
            // Drawn after the Canvas, so it sits on top of the rings. It has no content
            // description because the text below states what is happening.
            Image(
                painter = painterResource(R.drawable.ic_bluetooth_camera),
                contentDescription = null,
                modifier = Modifier
                    .size(38.dp)
                    .alpha(0.96f),
                colorFilter = ColorFilter.tint(LookCamComposeColors.themeBlue),
            )
        }
        Text(
            text = stringResource(R.string.ble_config_scanning),
            modifier = Modifier.padding(top = 12.dp),
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
        )
    }
}
