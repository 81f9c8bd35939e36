package com.pelvivio.look_cam.ui.device.filter

import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.device.DeviceSelectionCleaner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The camera the media and message pages show, chosen on one of them and followed by the others. */
sealed interface SharedDeviceSelection {
    /** Blank for [All]. */
    val deviceId: String

    data object All : SharedDeviceSelection {
        override val deviceId: String = ""
    }

    data class Device(override val deviceId: String) : SharedDeviceSelection
}

/** Who changed the selection: the user's own picks are kept for the next start, a page's fallbacks are not. */
enum class SharedSelectionSource(val isUserChoice: Boolean) {
    UserVideos(isUserChoice = true),
    VideosAutoResolve(isUserChoice = false),
    UserMessage(isUserChoice = true),
    MessageAutoResolve(isUserChoice = false),
}

interface SharedDeviceSelectionStore {
    val selectionFlow: StateFlow<SharedDeviceSelection>

    fun currentSelection(): SharedDeviceSelection

    fun setSelection(selection: SharedDeviceSelection, source: SharedSelectionSource)

    /**
     * Falls back to [SharedDeviceSelection.All] when the selection is still [expectedSelection] (a
     * page found that camera unusable); [expectedScene] is the page that found it. Returns whether
     * it did.
     */
    fun revokeIfCurrent(expectedSelection: SharedDeviceSelection, expectedScene: SharedSelectionSource): Boolean
}

/**
 * Keeps the user's pick in the media pages' "last camera" setting, so every page opens on it again
 * after a restart. A deleted camera is dropped from it.
 */
class PersistentSharedDeviceSelectionStore(
    private val prefs: MediaOperatePrefs,
) : SharedDeviceSelectionStore, DeviceSelectionCleaner {
    private val selection = MutableStateFlow(
        prefs.getLastDevFileOperateDeviceId()?.let { SharedDeviceSelection.Device(it) } ?: SharedDeviceSelection.All,
    )

    override val selectionFlow: StateFlow<SharedDeviceSelection> = selection.asStateFlow()

    override fun currentSelection(): SharedDeviceSelection = selection.value

    override fun setSelection(selection: SharedDeviceSelection, source: SharedSelectionSource) {
        this.selection.value = selection
        if (source.isUserChoice) prefs.setLastDevFileOperateDeviceId(selection.deviceId.ifBlank { null })
    }

    override fun revokeIfCurrent(
        expectedSelection: SharedDeviceSelection,
        expectedScene: SharedSelectionSource,
    ): Boolean {
        if (!selection.compareAndSet(expectedSelection, SharedDeviceSelection.All)) return false
        forgetIfKept(expectedSelection.deviceId)
        return true
    }

    override fun clearDeviceSelection(deviceId: String) {
        selection.compareAndSet(SharedDeviceSelection.Device(deviceId), SharedDeviceSelection.All)
        forgetIfKept(deviceId)
    }

    private fun forgetIfKept(deviceId: String) {
        if (deviceId.isNotBlank() && prefs.getLastDevFileOperateDeviceId() == deviceId) {
            prefs.setLastDevFileOperateDeviceId(null)
        }
    }
}
