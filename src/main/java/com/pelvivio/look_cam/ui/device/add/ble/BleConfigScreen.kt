/*
 * Draws the Bluetooth camera picker from a BleConfigUiState and reports user actions through
 * callbacks, so scanning and connecting stay with the caller. BleConfigScreen reads isScanning,
 * isBusy, scanFailed and devices to pick one of three bodies: a full scanning indicator, a lazy
 * device list, or an empty or failed result. A rescan can come from three places, the top bar
 * icon, the refresh container's onRefresh and the retry button, and all of them call the same
 * onRescanClick. Each device row shows a name that falls back to the identifier, plus a signal
 * icon chosen from the RSSI thresholds in wifiLevelIconForRssi.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ble.BleDiscoveredDevice
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.compose.component.LookCamBleScanningIndicator
import com.pelvivio.look_cam.ui.compose.component.LookCamInlineLoadingIndicator
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Holds no state of its own, so every visible change comes from a new state passed in. The caller
 * must recompose it with updated flags as a scan starts, finds devices and ends.
 */
@Composable
fun BleConfigScreen(
    state: BleConfigUiState,
    onNavigateUp: () -> Unit,
    onRescanClick: () -> Unit,
    onDeviceClick: (BleDiscoveredDevice) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keep content above whichever is taller: the navigation bar or the gesture area.
    val bottomInsetPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // The bottom inset padding sits on the outer column, so the top bar, hints, list and footer
    // all stay above the system bar or gesture area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomInsetPadding),
    ) {
        // The rescan icon is enabled only when isScanning and isBusy are both false. While a scan
        // runs, or while the caller reports busy, it cannot be tapped.
        LookCamTopBar(
            title = stringResource(R.string.ble_config_title),
            onBackClick = onNavigateUp,
            centerTitle = true,
            navigationIconTint = LookCamComposeColors.themeBlue,
            titleContent = ComposableSingletonsBleConfigScreenKt.`lambda$_995260191`,
            actions = {
                IconButton(
                    onClick = onRescanClick,
                    enabled = !state.isScanning && !state.isBusy,
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                    modifier = Modifier.size(48.dp),
                    content = ComposableSingletonsBleConfigScreenKt.`lambda$_1924511656`,
                )
            },
        )
        // The refresh indicator shows only while scanning and not busy. If isBusy is true during a
        // scan, no refreshing state is drawn, although onRefresh still routes to onRescanClick.
        RefreshOverlayContainer(
            isRefreshing = state.isScanning && !state.isBusy,
            onRefresh = onRescanClick,
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Text(
                    text = stringResource(R.string.ble_config_hint),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                )
                Text(
                    text = stringResource(R.string.ble_config_support_hint),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
                // The order of the cases matters. The full-height indicator appears only while
                // scanning with an empty list. Any found device switches to the list, whether or
                // not scanning continues. For example, isScanning false, no devices and scanFailed
                // true gives the error image and the failed text. weight(1f) lets the list or the
                // empty result take the remaining height, which leaves room for the footer row
                // below.
                when {
                    state.isScanning && state.devices.isEmpty() -> ScanningIndicator()
                    state.devices.isNotEmpty() -> BleDeviceList(
                        devices = state.devices,
                        onDeviceClick = onDeviceClick,
                        modifier = Modifier.weight(1f),
                    )
                    else -> EmptyResult(
                        scanFailed = state.scanFailed,
                        onRetryClick = onRescanClick,
                        modifier = Modifier.weight(1f),
                    )
                }
                // This footer shows only alongside the list while a scan is still running. It
                // tells the user more devices may still be added without hiding the ones already
                // found.
                if (state.devices.isNotEmpty() && state.isScanning) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LookCamInlineLoadingIndicator(size = 16, strokeWidth = 2)
                        Text(
                            text = stringResource(R.string.ble_config_scanning),
                            color = LookCamComposeColors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ScanningIndicator(modifier: Modifier = Modifier) {
    // Unlike the other two bodies, this one gets no weight and fills all the space left under the
    // hints. Nothing else is drawn in the column in this case.
    LookCamBleScanningIndicator(modifier = modifier.fillMaxSize())
}

/**
 * Used for both "nothing found" and "scan failed". scanFailed switches the image and the message
 * together, and the retry button always calls the rescan callback.
 */
@Composable
private fun EmptyResult(
    scanFailed: Boolean,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(
            painter = painterResource(
                if (scanFailed) R.mipmap.ic_state_network_error else R.mipmap.ic_state_device_empty
            ),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        Text(
            text = stringResource(
                if (scanFailed) R.string.ble_config_scan_failed else R.string.ble_config_empty
            ),
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        // Its minimum width of 120dp keeps the retry button from shrinking to a short label.
        Button(
            onClick = onRetryClick,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LookCamComposeColors.themeBlue,
                contentColor = Color.White,
            ),
            modifier = Modifier.padding(top = 12.dp).widthIn(min = 120.dp),
            content = ComposableSingletonsBleConfigScreenKt.`lambda$1452152927`,
        )
    }
}

@Composable
private fun BleDeviceList(
    devices: List<BleDiscoveredDevice>,
    onDeviceClick: (BleDiscoveredDevice) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        // Items are keyed by identifier, so rows keep their identity as devices are added or
        // reordered between scans. Keys must be unique within a LazyColumn, and two devices with
        // the same identifier make it throw. A Spacer follows every row, including the last.
        items(devices, key = BleDiscoveredDevice::identifier) { device ->
            BleDeviceRow(device = device, onClick = { onDeviceClick(device) })
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
fun BleDeviceRow(device: BleDiscoveredDevice, onClick: () -> Unit) {
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The backdrop is the theme blue at 8% alpha behind a blue-tinted icon, which gives a
            // light square behind a solid glyph.
            Box(
                modifier = Modifier.size(40.dp)
                    .background(
                        color = LookCamComposeColors.themeBlue.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_bluetooth_camera),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = LookCamComposeColors.themeBlue,
                )
            }
            Spacer(modifier = Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A null or blank name falls back to the identifier. In that case the title and
                // the subtitle below it show the same text.
                Text(
                    text = device.name?.takeIf { it.isNotBlank() } ?: device.identifier,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                Text(
                    text = device.identifier,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The tint recolors whichever signal drawable is chosen to the theme blue, so the
            // three levels differ only in shape.
            Image(
                painter = painterResource(wifiLevelIconForRssi(device.rssi)),
                contentDescription = null,
                modifier = Modifier.padding(start = 10.dp, end = 2.dp).size(22.dp),
                colorFilter = ColorFilter.tint(LookCamComposeColors.themeBlue),
            )
        }
    }
}

/**
 * Maps RSSI in dBm to one of three bars using inclusive lower bounds. For example, -50 and -55
 * give level 3, -72 and -77 give level 2, and -78 or -88 give level 1.
 */
private fun wifiLevelIconForRssi(rssi: Int): Int {
    return when {
        rssi >= -55 -> R.drawable.wifilevel_3
        rssi >= -77 -> R.drawable.wifilevel_2
        else -> R.drawable.wifilevel_1
    }
}

/**
 * The three preview devices have RSSI values of -50, -72 and -88, one in each signal band.
 * isScanning is false, so the list renders without the scanning footer.
 */
@Preview(showSystemUi = true, showBackground = true, backgroundColor = 0xFFF4F6FA)
@Composable
private fun BleConfigScreenPreview() {
    LookCamComposeTheme {
        BleConfigScreen(
            state = BleConfigUiState(
                isScanning = false,
                devices = listOf(
                    BleDiscoveredDevice("AA:BB:CC:DD:EE:01", "iCam-9938", -50, "atbm6162"),
                    BleDiscoveredDevice("AA:BB:CC:DD:EE:02", "iCam-2033", -72, "atbm6162"),
                    BleDiscoveredDevice("AA:BB:CC:DD:EE:03", "iCam-8715", -88, "atbm6162"),
                ),
            ),
            onNavigateUp = {},
            onRescanClick = {},
            onDeviceClick = {},
        )
    }
}
