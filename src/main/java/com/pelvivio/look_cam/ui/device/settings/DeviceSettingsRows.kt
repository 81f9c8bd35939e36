/*
 * Every composable here is stateless: it draws from the values passed in and reports taps through
 * callbacks, so the caller owns all settings state. DeviceSettingsPage picks one body in priority
 * order (loading, then error, then content), and the row composables are stacked inside that
 * content with DeviceSettingsDivider between them. formatMinuteOfDay wraps hours past a day.
 * Example: 1530 minutes gives 25 hours, which becomes 1, so the result is "01:30".
 */
package com.pelvivio.look_cam.ui.device.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamInlineLoadingIndicator
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/*
 * The pieces the settings hub and its sub-screens share: the page with its top bar, loading and load-error states,
 * and the rows inside a settings card (a tappable row, a switch row, a row of choices).
 */

/** A settings page: top bar, then a spinner while loading, the error with a retry, or the scrolling [content]. */
@Composable
internal fun DeviceSettingsPage(
    title: String,
    onNavigateUp: () -> Unit,
    isLoading: Boolean,
    loadError: UiText?,
    onRetryClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
        LookCamTopBar(
            title = title,
            onBackClick = onNavigateUp,
            showDivider = true,
            navigationIconTint = LookCamComposeColors.themeBlue,
        )
        // Loading is checked before loadError. When a retry sets loading, the old error is hidden
        // even if it has not been cleared yet. Content appears only when neither is set. Its
        // column scrolls before it pads, so the 16dp padding scrolls with the cards.
        when {
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LookCamInlineLoadingIndicator(size = 36)
            }
            // The retry label comes from the base module's resources, hence the fully qualified R.
            loadError != null -> RefreshStatePanel(
                modifier = Modifier.fillMaxSize(),
                title = loadError.asStringResource(),
                actionLabel = stringResource(com.pelvivio.look_cam.base.R.string.base_retry),
                onAction = onRetryClick,
            )
            else -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content,
            )
        }
    }
}

/** A row that opens something: [label] on the left, an optional [value] on the right. */
@Composable
internal fun DeviceSettingsRow(
    label: String,
    onClick: () -> Unit,
    value: String? = null,
    destructive: Boolean = false,
) {
    // The horizontal padding goes on the clickable row itself, so rows line up with
    // DeviceSettingsDivider's 16dp inset.
    LookCamSettingsClickableRow(onClick = onClick, minHeight = 52.dp, modifier = Modifier.padding(horizontal = 16.dp)) {
        // weight(1f) lets the label take the free width, which pushes the value to the right edge.
        // Destructive rows use the error color.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (destructive) LookCamComposeColors.error else LookCamComposeColors.textPrimary,
            fontSize = 16.sp,
        )
        // With no value, only the label is shown.
        if (value != null) {
            Text(text = value, color = LookCamComposeColors.textSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * A controlled switch: it shows only the checked value passed in. onCheckedChange carries the
 * requested value, and the switch moves only when the caller updates checked. With enabled false
 * it ignores taps.
 */
@Composable
internal fun DeviceSettingsSwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.weight(1f), color = LookCamComposeColors.textPrimary, fontSize = 16.sp)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = LookCamComposeColors.themeBlue),
        )
    }
}

/** [label] above one chip per option (value to its text); the chip of [selected] is marked. */
@Composable
internal fun DeviceSettingsChoiceRow(
    label: String,
    options: List<Pair<Int, String>>,
    selected: Int,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // The label sits above a single non-wrapping row of chips spaced 8dp apart.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(text = label, color = LookCamComposeColors.textPrimary, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each Pair is split into the value sent back and the chip text. Tapping the chip that
            // is already selected does nothing, so onSelect fires only on a real change. If two
            // options share a value, both appear selected.
            options.forEach { (value, text) ->
                FilterChip(
                    selected = value == selected,
                    onClick = { if (value != selected) onSelect(value) },
                    enabled = enabled,
                    label = { Text(text) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = LookCamComposeColors.themeBlueHighlight,
                        selectedLabelColor = LookCamComposeColors.themeBlue,
                    ),
                )
            }
        }
    }
}

/**
 * Inset 16dp on both sides to match the rows' horizontal padding.
 */
@Composable
internal fun DeviceSettingsDivider() {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = LookCamComposeColors.divider)
}

/** Minutes of the day as "HH:mm". */
internal fun formatMinuteOfDay(minutes: Int): String = "%02d:%02d".format(minutes / 60 % 24, minutes % 60)
