/*
 * Tears down device-screen resources when the Compose DisposableEffect ends. It releases the three
 * single-flight dialog and share actions, stops network observation, and clears the feed ad binder
 * held in shared state.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.ui.common.SingleFlightAction

internal class DeviceScreenDisposable(
    private val defaultPasswordDialogAction: SingleFlightAction,
    private val passwordErrorDialogAction: SingleFlightAction,
    private val qrShareAction: SingleFlightAction,
    private val networkAvailabilityRegistrationState: MutableState<*>,
    private val lastNetworkSnapshotState: MutableState<*>,
    private val feedAdBinderState: MutableState<DeviceFeedAdBinder?>
) : DisposableEffectResult {
    override fun dispose() {
        defaultPasswordDialogAction.release()
        passwordErrorDialogAction.release()
        qrShareAction.release()
        // 停止网络监听，并释放广告 binder 引用。
        stopObservingNetworkAvailability(networkAvailabilityRegistrationState, lastNetworkSnapshotState)
        feedAdBinderState.value = null
    }
}
