/*
 * Defines shared composable content for the Wi-Fi configuration screen: a refresh icon and a full
 * WifiConfigScreen rendering with sample networks and no-op callbacks. Both are vals on an object,
 * so each lambda is built once and reused.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object ComposableSingletonsWifiConfigScreen {
    /**
     * Unlike the close icon on the add-device screen, this icon has a content description, so
     * screen readers announce it.
     */
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.refresh_icon),
            contentDescription = stringResource(R.string.device_refresh),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue,
        )
    }

    /**
     * The sample state covers three kinds of row: two named networks with different levels, and
     * one row marked isEmptyRow. The wifiName equals the first entry's name. All callbacks are
     * empty, so tapping refresh, submit or the hint does nothing.
     */
    val `lambda-2`: @Composable () -> Unit = {
        WifiConfigScreen(
            uiState = WifiConfigUiState(
                wifiName = "LookCam_5G",
                wifiList = listOf(
                    WifiNetworkItem(name = "LookCam_5G", level = 88),
                    WifiNetworkItem(name = "Office", level = 58),
                    WifiNetworkItem(name = "", level = -1, isEmptyRow = true),
                ),
            ),
            wifiSignalRes = "B000580WCNFF",
            canRescan = true,
            onRescan = {},
            onSubmit = {},
            onBottomHintTap = {},
        )
    }
}
