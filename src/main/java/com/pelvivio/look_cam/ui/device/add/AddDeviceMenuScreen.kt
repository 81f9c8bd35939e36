/*
 * Renders the add-device screen as a top bar above one of two bodies, chosen by the state's
 * guideMode. When guideMode is null, the body is a scrollable list of five connection-method
 * cards. Otherwise it is a Wi-Fi/AP setup guide. Every user action is passed out through a
 * callback, so the only state held here is the guide animation's drawable reference. That
 * animation is a legacy ImageView frame animation hosted through AndroidView. It is started or
 * stopped from view creation, view updates, view release and lifecycle events.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Stateless entry point. It reads only titleResId, guideMode and currentWifiName from state. The
 * top bar's back action goes straight to onNavigateUp, and each menu or guide callback is
 * forwarded unchanged to the body that owns the matching control.
 */
@Composable
fun AddDeviceMenuScreen(
    state: AddDeviceMenuUiState,
    onNavigateUp: () -> Unit,
    onWifiClick: () -> Unit,
    onOnlineClick: () -> Unit,
    onFourGClick: () -> Unit,
    onApClick: () -> Unit,
    onBleClick: () -> Unit,
    onOpenWifiSettingsClick: () -> Unit,
    onGuideContinueClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep content above whichever bottom inset is larger
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )
    // The bottom inset is applied once here, so whichever branch is shown sits above it. For
    // example, a 48dp navigation bar with a 32dp gesture inset gives 48dp of padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomInset)
    ) {

        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The outer column pads only the bottom. The top edge is left to the top bar through
            // applyStatusBarsPadding, so adding top inset padding to the outer column would offset
            // the bar twice.
            LookCamTopBar(
                backgroundColor = LookCamComposeColors.themeBlue,
                title = stringResource(state.titleResId),
                applyStatusBarsPadding = true,
                onBackClick = onNavigateUp
            )
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Binding guideMode as the when subject gives a local value the compiler can
            // smart-cast. The else branch can therefore pass it as a non-null AddDeviceLanMode,
            // which a state property read might not allow.
            when (val guideMode = state.guideMode) {
                null -> AddDeviceMenuContent(
                    onWifiClick = onWifiClick,
                    onOnlineClick = onOnlineClick,
                    onFourGClick = onFourGClick,
                    onApClick = onApClick,
                    onBleClick = onBleClick,
                    modifier = Modifier.fillMaxSize()
                )

                else -> AddDeviceGuideContent(
                    mode = guideMode,
                    currentWifiName = state.currentWifiName,
                    onOpenWifiSettingsClick = onOpenWifiSettingsClick,
                    onContinueClick = onGuideContinueClick,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Lays out the five sections in a fixed order: Wi-Fi, 4G, BLE, online, AP. Only the first one has
 * no top padding; each of the others adds a 14dp gap above its heading.
 */
@Composable
private fun AddDeviceMenuContent(
    onWifiClick: () -> Unit,
    onOnlineClick: () -> Unit,
    onFourGClick: () -> Unit,
    onApClick: () -> Unit,
    onBleClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // verticalScroll comes before padding, so the 16dp padding belongs to the scrolled content and
    // moves with it. It does not frame a fixed viewport. Scrolling is needed because five headings
    // plus 76dp rows can exceed a short screen.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Icons alternate between the Wi-Fi and add drawables. Each section pairs a heading string
        // with a separate action label string from resources.
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_wifi_title),
            iconRes = R.drawable.add_device_wifi,
            actionText = stringResource(R.string.add_menu_wifi),
            onClick = onWifiClick
        )
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_4g_title),
            iconRes = R.drawable.add_device_add,
            actionText = stringResource(R.string.add_menu_4g),
            onClick = onFourGClick,
            modifier = Modifier.padding(top = 14.dp)
        )
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_ble_title),
            iconRes = R.drawable.add_device_wifi,
            actionText = stringResource(R.string.add_menu_ble),
            onClick = onBleClick,
            modifier = Modifier.padding(top = 14.dp)
        )
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_online_title),
            iconRes = R.drawable.add_device_add,
            actionText = stringResource(R.string.add_menu_online),
            onClick = onOnlineClick,
            modifier = Modifier.padding(top = 14.dp)
        )
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_ap_title),
            iconRes = R.drawable.add_device_wifi,
            actionText = stringResource(R.string.add_menu_ap),
            onClick = onApClick,
            modifier = Modifier.padding(top = 14.dp)
        )
    }
}

/**
 * Renders a bold heading above a flat, bordered card that holds one action row. The caller's
 * modifier goes on the outer column, so the 14dp top gap sits above the heading rather than
 * between the heading and its card.
 */
@Composable
private fun AddDeviceMenuSection(
    title: String,
    iconRes: Int,
    actionText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = LookCamComposeColors.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider)
        ) {
            // The section's actionText becomes the row title, and onClick is passed through
            // untouched. The card itself is not clickable, only the row inside it.
            AddDeviceMenuActionRow(
                iconRes = iconRes,
                title = actionText,
                onClick = onClick
            )
        }
    }
}

@Composable
private fun AddDeviceMenuActionRow(
    iconRes: Int,
    title: String,
    onClick: () -> Unit
) {
    // clickable is placed before the horizontal padding, so the touch area spans the full row
    // width, including the 16dp side padding. The row height is fixed at 76dp whatever the text
    // length.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44dp tinted square uses the theme blue at 8% alpha as a backdrop. A 28dp icon is
        // centred inside it, leaving 8dp around it on each side.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(
                    color = LookCamComposeColors.themeBlue.copy(alpha = 0.08f),
                    shape = RoundedCornerShape(10.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
        }

        // weight(1f) gives the label all the width left after the 44dp icon box and the 20dp
        // chevron. This keeps the chevron pinned to the end. Labels longer than two lines are cut
        // off by maxLines.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp, end = 12.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2
        )

        Icon(
            painter = painterResource(id = R.drawable.ic_right),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f)
        )
    }
}

/**
 * Shows the mode's instruction text, a circular animation, the phone's current Wi-Fi name and two
 * actions. Opening the Wi-Fi settings and continuing are both reported through callbacks and never
 * handled here.
 */
@Composable
private fun AddDeviceGuideContent(
    mode: AddDeviceLanMode,
    currentWifiName: String,
    onOpenWifiSettingsClick: () -> Unit,
    onContinueClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This when is used as an expression and has no else branch, so it must cover every
        // AddDeviceLanMode value. Adding a mode means adding a guide string here.
        Text(
            text = stringResource(
                when (mode) {
                    AddDeviceLanMode.Wifi -> R.string.add_menu_wifi_guide
                    AddDeviceLanMode.Ap -> R.string.add_menu_ap_guide
                }
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )

        // The 120dp corner radius exceeds half of the 180dp size, which is 90dp. Compose scales
        // oversized corners down, so the background renders as a full circle around the 150dp
        // animation.
        Box(
            modifier = Modifier
                .padding(top = 24.dp)
                .size(180.dp)
                .background(LookCamComposeColors.surface, RoundedCornerShape(120.dp)),
            contentAlignment = Alignment.Center
        ) {
            AddDeviceGuideAnimation(
                active = true,
                modifier = Modifier.size(150.dp)
            )
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Text(
                    text = stringResource(R.string.add_menu_ap_current_wifi),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 13.sp
                )
                // ifBlank swaps an empty or whitespace-only name for the not-connected text. The
                // previews pass an empty string, so they show that placeholder.
                Text(
                    text = currentWifiName.ifBlank { stringResource(R.string.add_menu_ap_wifi_not_connected) },
                    modifier = Modifier.padding(top = 4.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        // This outlined button is given filled button colors, so it takes the same blue fill and
        // white text as the Continue button below.
        OutlinedButton(
            onClick = onOpenWifiSettingsClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(top = 12.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LookCamComposeColors.themeBlue,
                contentColor = Color.White
            )
        ) {
            Text(stringResource(R.string.add_menu_ap_open_wifi_settings))
        }

        // The weighted spacer takes whatever height is left in the non-scrolling column, which
        // pushes Continue to the bottom. If the content above already fills the height, the spacer
        // shrinks to zero.
        Spacer(modifier = Modifier.weight(1f))

        Button(
            onClick = onContinueClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(bottom = 0.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LookCamComposeColors.themeBlue,
                contentColor = Color.White
            )
        ) {
            Text(stringResource(R.string.add_menu_wifi_guide_continue))
        }
    }
}

/**
 * The MutableState holds the ImageView's current AnimationDrawable so that lifecycle callbacks
 * outside AndroidView can reach it. The factory and update write it, while onRelease and onDispose
 * clear it. It is read only inside callbacks, never during composition, so writing it triggers no
 * recomposition.
 */
@Composable
private fun AddDeviceGuideAnimation(
    active: Boolean,
    modifier: Modifier = Modifier
) {
    // This is remembered without keys, so one holder survives changes to active and is shared by
    // all four callbacks below.
    val animationDrawable = remember {
        mutableStateOf<AnimationDrawable?>(null)
    }

    // Loads wifi_anim as the view background and starts it immediately when active. The as? cast
    // yields null when that resource is not an AnimationDrawable, and the null-safe calls then
    // skip starting and stopping entirely.
    val factory = remember(active) {
        { context: Context ->
            ImageView(context).apply {
                setBackgroundResource(R.drawable.wifi_anim)
                scaleType = ImageView.ScaleType.FIT_CENTER
                val drawable = background as? AnimationDrawable
                animationDrawable.value = drawable
                if (active) drawable?.start()
            }
        }
    }

    // This is keyed on active, so toggling active produces a new lambda that AndroidView applies
    // to the existing view. That re-reads the background and starts or stops it to match. The only
    // caller passes true, so in practice this path only restarts the animation.
    val update: (ImageView) -> Unit = remember(active) {
        { view: ImageView ->
            val drawable = view.background as? AnimationDrawable
            animationDrawable.value = drawable
            if (active) drawable?.start() else drawable?.stop()
        }
    }

    // Stops the animation and clears the holder once AndroidView releases the view. Any lifecycle
    // event arriving afterwards then finds null and does nothing.
    val onRelease = remember {
        { view: ImageView ->
            (view.background as? AnimationDrawable)?.stop()
            animationDrawable.value = null
        }
    }

    AndroidView(
        modifier = modifier,
        factory = factory,
        update = update,
        onRelease = onRelease
    )

    // Both start and resume call start(). AnimationDrawable.start does nothing when the animation
    // is already running, so the second call is harmless. Pause and stop always halt the frames
    // whatever the value of active, so the animation does not keep running while the screen is in
    // the background.
    LegacyViewLifecycleEffect(
        active,
        onEvent = remember<(Lifecycle.Event) -> Unit>(active) {
            { event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> if (active) animationDrawable.value?.start()
                    Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> animationDrawable.value?.stop()
                    else -> Unit
                }
            }
        },
        onDispose = remember {
            {
                animationDrawable.value?.stop()
                animationDrawable.value = null
            }
        }
    )
}

/**
 * Renders the menu branch, because guideMode is null, at a 375 by 812 dp size with empty
 * callbacks.
 */
@Preview(name = "AddDevice Menu Screen", showBackground = true, widthDp = 375, heightDp = 812)
@Composable
private fun AddDeviceMenuScreenPreview() {
    LookCamComposeTheme {
        AddDeviceMenuScreen(
            state = AddDeviceMenuUiState(
                titleResId = R.string.add_device,
                guideMode = null,
                currentWifiName = ""
            ),
            onNavigateUp = {},
            onWifiClick = {},
            onOnlineClick = {},
            onFourGClick = {},
            onApClick = {},
            onBleClick = {},
            onOpenWifiSettingsClick = {},
            onGuideContinueClick = {}
        )
    }
}

/**
 * Renders the guide branch in Wi-Fi mode. Its empty currentWifiName shows the not-connected
 * placeholder in the card.
 */
@Preview(name = "AddDevice Guide Screen", showBackground = true, widthDp = 375, heightDp = 812)
@Composable
private fun AddDeviceGuideScreenPreview() {
    LookCamComposeTheme {
        AddDeviceMenuScreen(
            state = AddDeviceMenuUiState(
                titleResId = R.string.add_menu_wifi_title,
                guideMode = AddDeviceLanMode.Wifi,
                currentWifiName = ""
            ),
            onNavigateUp = {},
            onWifiClick = {},
            onOnlineClick = {},
            onFourGClick = {},
            onApClick = {},
            onBleClick = {},
            onOpenWifiSettingsClick = {},
            onGuideContinueClick = {}
        )
    }
}
