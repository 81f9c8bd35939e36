package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText

/** A camera's SD (TF) card: its state and capacity, the recording settings, and formatting it. */
interface SdCardSettingsRepository {
    suspend fun load(deviceId: String, password: String): AppResult<SdCardState>

    suspend fun updateSettings(deviceId: String, password: String, settings: SdRecordSettings): AppResult<Unit>

    suspend fun format(deviceId: String, password: String): AppResult<SdCardFormatOutcome>
}

enum class SdCardStatus {
    NoCard,
    Normal,
    Abnormal,
}

/** The sizes are known only for a [SdCardStatus.Normal] card. */
data class SdCardInfo(
    val status: SdCardStatus,
    val totalMb: Int? = null,
    val freeMb: Int? = null,
)

/**
 * What the camera records to the card: at power-on ([openRes]), on alarms ([alarmRes]), looping over old files
 * ([loopRes]), with [audio]; [videoRes] is the recording resolution and [videoCycleSeconds] the length of one file.
 */
data class SdRecordSettings(
    val openRes: Boolean,
    val alarmRes: Boolean,
    val loopRes: Boolean,
    val audio: Boolean,
    val videoRes: Int,
    val videoCycleSeconds: Int,
)

data class SdCardState(
    val info: SdCardInfo,
    val settings: SdRecordSettings,
)

/** Formatting is done, still running on the camera, or refused by it with [Failed.message]. */
sealed interface SdCardFormatOutcome {
    data object Success : SdCardFormatOutcome
    data object Formatting : SdCardFormatOutcome
    data class Failed(val message: UiText) : SdCardFormatOutcome
}
