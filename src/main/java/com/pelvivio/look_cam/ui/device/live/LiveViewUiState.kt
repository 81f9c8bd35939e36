package com.pelvivio.look_cam.ui.device.live

import android.content.res.Resources
import android.util.Log
import com.pelvivio.dialog.api.UiText as DialogUiText
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.ui.UiText

/**
 * The live view screen's state. batteryType is -1 when the device reports no battery.
 */
data class LiveViewUiState(
    val deviceId: String,
    val title: UiText,
    val displayName: String = "",
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isListening: Boolean = false,
    val isListeningSwitching: Boolean = false,
    val isSpeaking: Boolean = false,
    val isRecording: Boolean = false,
    val recordSeconds: Int = 0,
    val brightness: Int = 50,
    val saturation: Int = 50,
    val showBrightnessSeekbar: Boolean = false,
    val showSaturationSeekbar: Boolean = false,
    val showLed: Boolean = false,
    val ledEnabled: Boolean = false,
    val showLight: Boolean = false,
    val lightEnabled: Boolean = false,
    val isLockDevice: Boolean = false,
    val qualityTitle: String = "",
    val isSwitchingQuality: Boolean = false,
    val batteryType: Int = -1,
    val cloudTipType: LiveCloudTipType? = null,
    /** Counts loads of the device record, so a start waiting for it can run when it arrives. */
    val deviceRecordVersion: Int = 0,
)

/** The cloud-service tip under the live picture. */
enum class LiveCloudTipType {
    NotOpened,
    WillExpired,
    DidExpired,
}

/** A dialog field's rejection text, plain or a string resource with its format arguments. */
internal fun resolveLiveViewDialogUiText(resources: Resources, message: ValidationMessage): String =
    when (val text = message.text) {
        is DialogUiText.Raw -> text.value
        is DialogUiText.Res -> resources.getString(text.resId, *text.args.toTypedArray())
    }

/** A logger for Compose previews, which run without the app's logger. */
internal fun previewLogger(): Logger = object : Logger {
    override fun d(tag: String, message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }

    override fun i(tag: String, message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }

    override fun w(tag: String, message: String, throwable: Throwable?) {
        Log.w(tag, message, throwable)
    }

    override fun e(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
