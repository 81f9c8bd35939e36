/*
 * Dispose result that undoes the playback screen's window-level changes when Compose leaves this
 * effect, in a fixed order: controller reset, chrome auto-hide cancellation, then activity
 * orientation sync.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController

import kotlinx.coroutines.Job

/**
 * 离开回放路由时重置全屏方向控制器，取消界面自动隐藏，并按当前路由同步方向策略。
 */
internal class PlaybackOrientationDisposable(
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val hideChromeJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        orientationController.resetForDispose()
        cancelChromeAutoHide(hideChromeJob)
        // Runs last, so the activity's route-based orientation policy is applied after the
        // controller reset and can override any orientation the reset leaves behind.
        activity.syncOrientationPolicyWithCurrentRoute()
    }
}
