/*
 * Renders a Wi-Fi selection screen for a device: a top bar with a title and an optional device id,
 * an optional card naming the connected network, and a scrollable list of networks.
 * WifiConfigScreen reads everything from a WifiConfigUiState and its parameters, keeps no state of
 * its own, and sends every user action out through callbacks, so the caller decides what a refresh
 * or a row tap does. WifiListCard compares each item's name with the connected name to mark the
 * current network. WifiNetworkRow draws one row, choosing a signal icon through wifiLevelIcon, or
 * an arrow for the item flagged isOther.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * The screen changes only when it is recomposed with new arguments, since it holds no state.
 * showConnectedCard defaults to true and titleResId to the Wi-Fi settings title, and callers may
 * override either.
 */
@Composable
fun WifiConfigScreen(
    state: WifiConfigUiState,
    deviceId: String,
    showRefreshAction: Boolean,
    onNavigateUp: () -> Unit,
    onRefreshClick: () -> Unit,
    onWifiClick: (WifiNetworkItem) -> Unit,
    modifier: Modifier = Modifier,
    showConnectedCard: Boolean = true,
    titleResId: Int = R.string.dev_setting_wifi_title
) {
    // Keep content clear of both the navigation bar and the system gesture area
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )
    // The bottom inset is applied as padding on the outermost column, so the list card, which
    // takes the remaining height by weight, ends above the system bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomInset)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The same string resource is passed as title and drawn again inside titleContent, so
            // changing titleResId changes both.
            LookCamTopBar(
                title = stringResource(titleResId),
                onBackClick = onNavigateUp,
                centerTitle = true,
                contentColor = LookCamComposeColors.themeBlue,
                titleContent = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(titleResId),
                            color = LookCamComposeColors.themeBlue,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The device id line appears only when the id has non-whitespace text, so
                        // an empty or blank id leaves the title alone in the bar.
                        if (deviceId.isNotBlank()) {
                            Text(
                                text = deviceId,
                                color = LookCamComposeColors.themeBlue,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                },
                actions = {
                    if (showRefreshAction) {
                        // The action button exists only when showRefreshAction is true, and it
                        // calls onRefreshClick directly. Its icon has no content description.
                        IconButton(
                            onClick = onRefreshClick,
                            modifier = Modifier.size(48.dp),
                            colors = IconButtonDefaults.iconButtonColors(
                                contentColor = LookCamComposeColors.themeBlue
                            )
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.zhiban),
                                contentDescription = null,
                                modifier = Modifier.size(28.dp)
                            )
                        }
                    }
                }
            )
        }

        // Because of fillMaxSize here and the list card's weight(1f), the connected card and its
        // spacer take their natural height first, and the list gets whatever height is left.
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // When showConnectedCard is false, both the card and its 16 dp spacer are skipped, so
            // the list starts right under the top bar.
            if (showConnectedCard) {
                WifiConnectedCard(
                    connectedSsid = state.connectedSsid,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(16.dp))
            }
            // The list receives the same connectedSsid as the card above, so the badged row and
            // the card name come from one value.
            WifiListCard(
                connectedSsid = state.connectedSsid,
                items = state.items,
                onWifiClick = onWifiClick,
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
        }
    }
}

/**
 * Shows a caption and the connected network name on one ellipsized line. An empty connectedSsid
 * gives an empty text line, with no placeholder.
 */
@Composable
private fun WifiConnectedCard(
    connectedSsid: String,
    modifier: Modifier = Modifier
) {
    // The card is flat, with zero elevation and a 1 dp divider-colored border. WifiListCard uses
    // the same shape, colors and border, so the two cards match.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(
                text = stringResource(R.string.dev_setting_wifi_connected),
                color = LookCamComposeColors.textSecondary,
                fontSize = 13.sp
            )
            Text(
                text = connectedSsid,
                modifier = Modifier.padding(top = 8.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun WifiListCard(
    connectedSsid: String,
    items: List<WifiNetworkItem>,
    onWifiClick: (WifiNetworkItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.dev_setting_wifi_list),
                modifier = Modifier.padding(bottom = 12.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The card's height is bounded by the weight from the caller. With fillMaxSize inside
            // it, the list scrolls within the card instead of stretching the screen.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys join ssid and isOther, so "Home:false" and "Home:true" stay distinct. Items
                // must not repeat an ssid with the same isOther value, because LazyColumn requires
                // unique keys.
                items(items, key = { it.ssid + ":" + it.isOther }) { item ->
                    val isConnected = !item.isOther &&
                        item.ssid.isNotBlank() &&
                        item.ssid.trim() == connectedSsid.trim()
                    // isConnected is true only for a row that is not the other-entry and has a
                    // non-blank ssid equal to connectedSsid after trimming both sides. For
                    // example, " Home " matches "Home", while an empty ssid never matches an empty
                    // connectedSsid.
                    WifiNetworkRow(
                        item = item,
                        isConnected = isConnected,
                        onClick = { onWifiClick(item) }
                    )
                }
            }
        }
    }
}

@Composable
private fun WifiNetworkRow(
    item: WifiNetworkItem,
    isConnected: Boolean,
    onClick: () -> Unit
) {
    // Background comes before clickable, and padding comes after it. The tap area and ripple
    // therefore cover the full 56 dp row, including the 12 dp side padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(
                LookCamComposeColors.surfaceContainerLow,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    LookCamComposeColors.themeBlue.copy(alpha = 0.08f),
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The other-entry shows an arrow in the tinted leading box. Every real network shows a
            // signal icon chosen from item.signal.
            if (item.isOther) {
                Icon(
                    painter = painterResource(R.drawable.ic_right),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = LookCamComposeColors.themeBlue
                )
            } else {
                Image(
                    painter = painterResource(wifiLevelIcon(item.signal)),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
            }
        }

        // The other-entry shows a fixed localized label instead of its ssid, so its ssid text
        // never appears on screen.
        val label = if (item.isOther) {
            stringResource(R.string.dev_setting_wifi_other_option)
        } else {
            item.ssid
        }
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 10.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The badge appears only on the row matched in WifiListCard. Its 999 dp corner radius is
        // far larger than half the badge height, which rounds the ends into a pill.
        if (isConnected) {
            Box(
                modifier = Modifier
                    .background(
                        LookCamComposeColors.themeBlue.copy(alpha = 0.12f),
                        shape = RoundedCornerShape(999.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = stringResource(R.string.dev_setting_wifi_current_badge),
                    color = LookCamComposeColors.themeBlue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        // The trailing chevron is drawn on every row, including the other-entry, which also has an
        // arrow in its leading box.
        Icon(
            painter = painterResource(R.drawable.ic_right),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f)
        )
    }
}

/**
 * Maps signal into three icon buckets with no lower bound. For example, -5, 0 and 1 give
 * wifilevel_1, 2 gives wifilevel_2, and 3 or more (such as 4) gives wifilevel_3.
 */
private fun wifiLevelIcon(signal: Int): Int {
    return when {
        signal <= 1 -> R.drawable.wifilevel_1
        signal <= 2 -> R.drawable.wifilevel_2
        else -> R.drawable.wifilevel_3
    }
}

/**
 * Only connectedSsid is set here. Items keep the WifiConfigUiState default, and showConnectedCard
 * and titleResId keep their parameter defaults, so the preview shows the connected card and the
 * Wi-Fi title.
 */
@Preview(showBackground = true)
@Composable
private fun WifiConfigScreenPreview() {
    LookCamComposeTheme {
        WifiConfigScreen(
            state = WifiConfigUiState(connectedSsid = "House_2.4G"),
            deviceId = "K1023678",
            showRefreshAction = true,
            onNavigateUp = {},
            onRefreshClick = {},
            onWifiClick = {}
        )
    }
}
