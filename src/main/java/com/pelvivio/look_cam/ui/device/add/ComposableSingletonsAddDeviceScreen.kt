/*
 * Holds the fixed composable pieces of the add-device screen: the LAN-search and scan labels, the
 * add and cancel button labels, a close icon, and a hint panel with two sample QR images. It also
 * holds one full AddDeviceScreen rendering with filled-in fields and empty callbacks. Each piece
 * is a val on an object, so it is built once and shared wherever it is used. The RowScope and
 * ColumnScope receivers limit each lambda to slots that supply that scope. The panel content, for
 * example, can only go where a ColumnScope is available.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object ComposableSingletonsAddDeviceScreen {
    /**
     * Both LAN-search and scan labels use the same style: at most two centred lines, cut off with
     * an ellipsis. The 16sp line height is set just above the 14sp font, so a wrapped label stays
     * compact.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.add_dev_lan_search),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = LookCamComposeColors.themeBlue,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.add_dev_scan),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = LookCamComposeColors.themeBlue,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }

    /**
     * White bold text, meant to sit on a filled, coloured button.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_add),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
        )
    }

    /**
     * Uses the default text colour, unlike the themed labels above.
     */
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_cancel),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * A null contentDescription makes screen readers skip the icon, so any spoken label has to
     * come from the enclosing control.
     */
    val `lambda-5`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LookCamComposeColors.textSecondary,
        )
    }

    /**
     * The inner Column adds 16dp padding and 12dp gaps, so the hint text and the sample row are
     * spaced evenly inside whatever column hosts this content.
     */
    val `lambda-6`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.add_dev_4g_qr_hint),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                color = LookCamComposeColors.textPrimary,
                fontWeight = FontWeight.Medium,
            )
            // Top alignment keeps both sample titles on the same line even if their images differ
            // in height.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each sample gets weight 1f, so the two split the row width equally after the
                // 12dp gap.
                AddDeviceQrSample(
                    title = stringResource(R.string.add_dev_4g_qr_uid_title),
                    sampleRes = R.drawable.add_device_4g_qr_uid_sample,
                    modifier = Modifier.weight(1f),
                )
                AddDeviceQrSample(
                    title = stringResource(R.string.add_dev_4g_qr_imei_title),
                    sampleRes = R.drawable.add_device_4g_qr_imei_sample,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    /**
     * Renders the screen with sample code, nickname and password values and no-op callbacks.
     */
    val `lambda-7`: @Composable () -> Unit = {
        AddDeviceScreen(
            uiState = AddDeviceUiState(
                deviceCode = "123456789012",
                deviceNickname = "Front Door",
                devicePassword = "123456",
            ),
            onTabSelected = {},
            onRescanAp = {},
            onSearchLan = {},
            onDeviceCodeChange = {},
            onDeviceNicknameChange = {},
            onDevicePasswordChange = {},
            onScanCode = {},
            onSubmit = {},
        )
    }
}
