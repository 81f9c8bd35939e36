/*
 * Holds reusable composable lambdas for the device detail screen. One renders the whole screen in
 * preview with sample device data and six empty callbacks. The others are button labels for retry
 * and save, plus a close icon, and each is created once and shared.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

internal object `ComposableSingletons$DeviceDetailScreenKt` {
    // Preview content of the detail screen with sample data and no-op callbacks
    internal val `lambda$604105377`: @Composable () -> Unit = {
        DeviceDetailScreen(
            DeviceDetailUiState(
                deviceName = "Front Door",
                deviceUid = "PPPP-123456-ABCDE",
                devicePassword = "123456",
                isLoading = false,
            ),
            { },
            { },
            { },
            { },
            { },
            { },
        )
    }

    /**
     * The retry label comes from the base module's string resources, not from this module's R.
     */
    internal val `lambda$-898777631`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(com.pelvivio.look_cam.base.R.string.base_retry))
    }

    /**
     * The save label is drawn bold at 15sp.
     */
    internal val `lambda$1554574547`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.device_save), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The icon has a null content description, so accessibility services treat it as decorative,
     * and it is tinted with the secondary text color at 18dp.
     */
    internal val `lambda$803647249`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LookCamComposeColors.textSecondary,
        )
    }
}
