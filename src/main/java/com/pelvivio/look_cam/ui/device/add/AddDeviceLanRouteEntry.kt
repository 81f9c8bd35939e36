/*
 * Runs a LAN search and shows the cameras that answer, adding the tapped one to the device list.
 * The search is a flow from the LAN search repository, collected in an effect keyed on the search
 * round. Each Progress or Complete replaces the shown rows, and a Failed only raises a toast. A
 * tap saves the camera through the device repository, then tells the device list of the new id and
 * switches to the Device tab. The search is stopped when this entry leaves composition.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.repository.device.LanSearchDevice
import com.pelvivio.look_cam.ui.compose.component.LookCamInlineLoadingIndicator
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.device.LanSearchUpdate
import kotlinx.coroutines.launch

/**
 * Lists the cameras that answer a LAN search on the phone's network; tapping one saves it (with
 * its factory password) and returns to the device list, which shows it.
 */
@Composable
fun AddDeviceLanRouteEntry(
    route: AddDeviceLanRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    // An unknown action value falls back to AddOnly, so the when below always has a branch.
    val action = AddDeviceLanSelectionAction.fromNavValue(route.actionValue)
    val scope = rememberCoroutineScope()
    // Bumping the round starts a new search.
    var searchRound by rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // These are kept only across recomposition. After recreation they start empty, and the effect
    // below runs the search again.
    var devices by remember { mutableStateOf(emptyList<LanSearchDevice>()) }
    var searching by remember { mutableStateOf(true) }
    var adding by remember { mutableStateOf(false) }

    // A new round cancels the previous collection and starts over. Rows from the earlier round
    // stay on screen until the first update replaces them.
    LaunchedEffect(searchRound) {
        searching = true
        ServiceLocator.lanSearchRepository.search().collect { update ->
            when (update) {
                is LanSearchUpdate.Progress -> devices = update.devices
                is LanSearchUpdate.Complete -> devices = update.devices
                is LanSearchUpdate.Failed -> onUiEvent(UiEvent.Toast(update.message))
            }
        }
        // This is reached only when the flow completes. A cancelled round skips it, but the next
        // round sets searching again anyway.
        searching = false
    }
    // The Unit key means stop is called once, when this entry leaves composition, not on each new
    // round.
    DisposableEffect(Unit) {
        onDispose { ServiceLocator.lanSearchRepository.stop() }
    }

    fun add(device: LanSearchDevice) {
        // Taps that arrive while a save is running are dropped, so one camera cannot be saved
        // twice by quick taps.
        if (adding) return
        adding = true
        scope.launch {
            val repository = ServiceLocator.deviceRepository
            val result = when (action) {
                AddDeviceLanSelectionAction.AddOnly -> {
                    // As on the device list's own LAN import, only a first camera gets push messages.
                    val hasDevices = when (val loaded = repository.loadDevices()) {
                        is AppResult.Success -> loaded.data.isNotEmpty()
                        is AppResult.Error -> false
                    }
                    repository.importLanDevice(device, disablePushNotificationsByDefault = hasDevices)
                }
            }
            // This resets before the result is handled, so after an error the user can tap again
            // at once.
            adding = false
            when (result) {
                is AppResult.Success -> {
                    // Reports the saved camera's id to the navigation graph of the tab this route
                    // belongs to.
                    DeviceListResult.notifyChanged(state.graphHandle(route.topLevelTab), result.data.deviceId)
                    onUiEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_success, listOf(1))))
                    navigator.selectTopLevel(LookCamTopLevelTab.Device, replaceExisting = true)
                }
                is AppResult.Error -> onUiEvent(UiEvent.Toast(result.message))
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
        // Search again bumps the round, and it is disabled while a round is still collecting.
        LookCamTopBar(
            title = stringResource(R.string.add_lan_title),
            onBackClick = onBack,
            applyStatusBarsPadding = true,
            backgroundColor = LookCamComposeColors.themeBlue,
            actions = {
                TextButton(onClick = { searchRound++ }, enabled = !searching) {
                    Text(stringResource(R.string.add_lan_search_again))
                }
            },
        )
        // The loader shows only while searching with no rows yet. The empty text shows once a
        // search ended with none, and neither shows once rows exist.
        when {
            searching && devices.isEmpty() -> LookCamInlineLoadingIndicator(modifier = Modifier.padding(24.dp))
            devices.isEmpty() -> Text(
                text = stringResource(R.string.add_lan_empty),
                modifier = Modifier.padding(24.dp),
                color = LookCamComposeColors.textSecondary,
            )
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by device id, so a list holding the same id twice would break the
            // lazy list's key rule.
            items(devices, key = { it.deviceId }) { device ->
                LookCamSettingsClickableRow(onClick = { add(device) }, modifier = Modifier.padding(horizontal = 16.dp)) {
                    Column {
                        Text(text = device.deviceId, color = LookCamComposeColors.textPrimary, fontSize = 16.sp)
                        Text(text = device.ipAddress, color = LookCamComposeColors.textSecondary, fontSize = 13.sp)
                    }
                }
                HorizontalDivider(color = LookCamComposeColors.divider)
            }
        }
    }
}
