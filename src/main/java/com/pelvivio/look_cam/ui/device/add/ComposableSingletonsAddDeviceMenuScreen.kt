/*
 * Defines reusable composable content for the add-device menu screen. Two values are text labels
 * with a RowScope receiver, so they can fill Row-based content slots. The other two render the
 * whole AddDeviceMenuScreen with no-op callbacks. Each value lives in an object, so it is created
 * once and the same lambda instance is reused on every access.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R

@Suppress("unused")
object ComposableSingletonsAddDeviceMenuScreen {
    /**
     * Medium weight keeps this label visually weaker than the Bold continue label that follows.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.add_menu_ap_open_wifi_settings),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_continue),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Renders the menu with a default AddDeviceMenuUiState. Every callback is empty, so taps
     * change nothing.
     */
    val `lambda-3`: @Composable () -> Unit = {
        AddDeviceMenuScreen(
            uiState = AddDeviceMenuUiState(),
            onScanQrCode = {},
            onOpenWifiSettings = {},
            onOpenApSettings = {},
            onWifiNameChange = {},
            onWifiPasswordChange = {},
            onContinue = {},
            onShowModeMessage = {},
            onMsgConsumed = {},
        )
    }

    /**
     * Shows the menu with Wi-Fi as the selected LAN mode. currentModeTitleRes and currentLanMode
     * are set together so the title matches the mode.
     */
    val `lambda-4`: @Composable () -> Unit = {
        AddDeviceMenuScreen(
            uiState = AddDeviceMenuUiState(
                currentModeTitleRes = R.string.add_menu_wifi,
                currentLanMode = AddDeviceLanMode.Wifi,
            ),
            onScanQrCode = {},
            onOpenWifiSettings = {},
            onOpenApSettings = {},
            onWifiNameChange = {},
            onWifiPasswordChange = {},
            onContinue = {},
            onShowModeMessage = {},
            onMsgConsumed = {},
        )
    }
}
