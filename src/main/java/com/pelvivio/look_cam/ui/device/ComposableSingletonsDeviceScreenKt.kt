/*
 * Holds shared composable lambdas for the device screen: an add icon, a loading view, an empty
 * box-scoped slot and a full sample screen. Each is created once as a property of the object, so
 * callers reuse the same instance instead of making a new lambda on each composition. The sample
 * screen passes DeviceScreen a two-row DeviceUiState and no-op callbacks, so it can render without
 * any state holder behind it.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object `ComposableSingletons$DeviceScreenKt` {
  internal val `lambda$1152426796`: @Composable () -> Unit =
    composableLambdaInstance(1152426796, false, {
      // Draws the add_icon mipmap at 24 dp in theme blue, with the device_add string as its
      // content description for accessibility.
      Icon(
        painterResource(R.mipmap.add_icon),
        stringResource(R.string.device_add),
        Modifier.size(24.dp),
        LookCamComposeColors.themeBlue
      )
    } )

  internal val `lambda$1310585748`:
      @Composable
      () -> Unit =
      composableLambdaInstance(1310585748, false) {
            // Wraps DeviceLoading so the loading view can be passed to any slot that expects a
            // composable with no arguments.
            DeviceLoading()
      }

  // Empty content slot for RefreshStatePanel
  internal val `lambda$_1812801396`:
      @Composable
      BoxScope.() -> Unit =
      composableLambdaInstance(-1812801396, false) {
      }

  internal val `lambda$_1989378908`:
      @Composable
      () -> Unit =
      composableLambdaInstance(-1989378908, false) {
            // isEmpty is false, and the two rows cover both row states: an Online row drawn in the
            // foreground, and an Offline row in the Refreshing phase whose label uses the general
            // detail text colour.
            val sampleState = DeviceUiState(
                isEmpty = false,
                items = listOf(
                    DeviceRowUi(
                        deviceId = "TKZN-001",
                        name = "Front Door",
                        status = DeviceStatus.Online,
                        transportStatus = DeviceStatus.Online,
                        statusLabel = UiText.Dynamic("Online"),
                        statusLabelTextColorRes = R.color.title_blue,
                        nameEditorPrefill = null,
                        drawForeground = true,
                    ),
                    DeviceRowUi(
                        deviceId = "TKZN-002",
                        name = "Garage",
                        status = DeviceStatus.Offline,
                        transportStatus = DeviceStatus.Offline,
                        statusPhase = DeviceRowStatusPhase.Refreshing,
                        statusLabel = UiText.Dynamic("Refreshing"),
                        statusLabelTextColorRes = R.color.generalDetailTextColor,
                        nameEditorPrefill = null,
                    )
                )
            )
            // Every callback is a no-op, including the two-argument onOpenPip and the register and
            // unregister pairs for camera displays and grids, so interactions change nothing.
            DeviceScreen(
                state = sampleState,
                isDarkTheme = true,
                onAddClick = {},
                onEmptyAddClick = {},
                onRefresh = {},
                onOpenPip = { _, _ -> },
                onRenameClickByDeviceId = { },
                onOpenSafeBoxByDeviceId = { },
                onOpenSettingsByDeviceId = { },
                onDeleteClickByDeviceId = { },
                onDeleteConfirm = { },
                registerCameraDisplay = { _ -> },
                unregisterCameraDisplay = { _ -> },
                registerCameraGrid = { _ -> },
                unregisterCameraGrid = { _ -> },
            )
      }
}
