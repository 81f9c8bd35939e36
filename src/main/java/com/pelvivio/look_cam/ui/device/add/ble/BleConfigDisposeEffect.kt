/*
 * Cleans up the BLE configuration screen when it leaves composition. It tells the view model the
 * screen is leaving, dismisses whichever of the three dialogs is still open, closes the wait
 * dialog and releases the credentials action. Each dialog handle is read from its state at dispose
 * time, so a dialog shown after the effect started is still closed.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.AppWaitDialogController

private fun credentialsHandleOf(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value

private fun stopWaitingHandleOf(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value

private fun enableBluetoothHandleOf(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value

internal class BleConfigDisposeEffect(
    private val vm: BleConfigViewModel,
    private val waitDialog: AppWaitDialogController,
    private val credentialsAction: SingleFlightAction,
    private val credentialsDialogHandle: MutableState<AppDialogHandle?>,
    private val stopWaitingDialogHandle: MutableState<AppDialogHandle?>,
    private val enableBluetoothDialogHandle: MutableState<AppDialogHandle?>
) : DisposableEffectResult {
    override fun dispose() {
        vm.onLeave()
        // Null handles are skipped.
        credentialsHandleOf(credentialsDialogHandle)?.dismiss()
        stopWaitingHandleOf(stopWaitingDialogHandle)?.dismiss()
        enableBluetoothHandleOf(enableBluetoothDialogHandle)?.dismiss()
        waitDialog.dismiss()
        credentialsAction.release()
    }
}
