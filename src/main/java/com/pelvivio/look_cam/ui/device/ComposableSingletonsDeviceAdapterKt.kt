/*
 * Holds one shared composable lambda that builds a sample device row and renders it through
 * DeviceAdapterItem with every click callback as a no-op, so the row can be drawn without a
 * backing list or real handlers.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus

object `ComposableSingletons$DeviceAdapterKt` {
  /**
   * Kept as a property of the object, so every caller reuses this same lambda instance.
   */
  internal val `lambda$_692716501`:
      @Composable
      () -> Unit =
      composableLambdaInstance(-692716501, false) {
            // The sample row is Online with a blue status label and no rename prefill, and any
            // field not passed takes the DeviceRowUi default.
            val sampleRow = DeviceRowUi(
                deviceId = "B000580WCNFF",
                name = "Living Room",
                status = DeviceStatus.Online,
                statusLabel = UiText.Dynamic("Online"),
                statusLabelTextColorRes = R.color.title_blue,
                nameEditorPrefill = null,
            )
            DeviceAdapterItem(
                item = sampleRow,
                onSafeBoxClick = {},
                onSettingsClick = {},
                onDeleteClick = {},
                onPlayClick = {},
                onRenameClick = {},
            )
      }
}
