package com.pelvivio.look_cam.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.push.PushCoordinator
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName

/**
 * The More tab: which rows show (the logs and push-diagnostics rows only after a long press on the
 * version row), the camera the cloud promo card offers cloud storage for, and the row actions that
 * leave the screen as UI events.
 */
class MoreViewModel(
    private val deviceRepository: DeviceRepository,
    private val mediaOperatePrefs: MediaOperatePrefs,
    private val selectionStore: SharedDeviceSelectionStore,
    private val pushCoordinator: PushCoordinator?,
) : BaseViewModel<MoreUiState>(
    MoreUiState(showTutorial = true, showFaq = true, showPrivacy = true, showReview = true, showFeedback = true),
) {

    /**
     * The promo card's camera: the one the media and message pages show, else the one last used on
     * the media pages, else the first saved camera.
     */
    fun refreshCloudTarget() {
        launchCatching {
            val devices = (deviceRepository.loadDevices() as? AppResult.Success)?.data ?: return@launchCatching
            val ids = devices.map { it.deviceId }
            val targetId = (selectionStore.currentSelection() as? SharedDeviceSelection.Device)?.deviceId?.takeIf { it in ids }
                ?: mediaOperatePrefs.getLastDevFileOperateDeviceId()?.takeIf { it in ids }
                ?: ids.firstOrNull()
            val target = devices.firstOrNull { it.deviceId == targetId }
            setState {
                if (target == null) {
                    copy(
                        cloudTargetDeviceId = null,
                        cloudTargetLabel = UiText.Resource(R.string.about_cloud_promo_no_device),
                        cloudPromoSummary = UiText.Resource(R.string.more_cloud_promo_no_device),
                    )
                } else {
                    val name = formatDeviceDisplayName(target.alias, target.deviceId)
                    copy(
                        cloudTargetDeviceId = target.deviceId,
                        cloudTargetLabel = UiText.Dynamic(name),
                        cloudPromoSummary = UiText.Resource(R.string.more_cloud_promo_device, listOf(name)),
                    )
                }
            }
        }
    }

    /** The hidden rows are for support: a long press on the version row shows them. */
    fun onVersionRowLongPress() {
        setState { copy(showAppLogs = true, showPushDiagnostics = pushCoordinator != null) }
    }

    fun onReviewClick() {
        emitEvent(UiEvent.RequestInAppReview(STORE_PACKAGE_NAME))
    }

    fun onFeedbackClick() {
        emitEvent(UiEvent.OpenBrowser(FEEDBACK_URI))
    }

    /** Registers this phone for pushes now and tells whether the message server took it. */
    fun onPushDiagnosticsClick() {
        val coordinator = pushCoordinator ?: return
        launchCatching {
            when (val result = coordinator.checkRegistration()) {
                is AppResult.Success -> emitEvent(UiEvent.Toast(UiText.Resource(R.string.push_diagnostics_ok)))
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /** Cloud storage for the promo card's camera; with no camera saved there is nothing to buy it for. */
    fun onCloudPromoClick() {
        val deviceId = uiState.value.cloudTargetDeviceId
        emitEvent(
            if (deviceId == null) {
                UiEvent.Toast(uiState.value.cloudPromoSummary)
            } else {
                UiEvent.OpenCloudStorage(deviceId = deviceId, entrySource = "more")
            },
        )
    }

    /** The ad takes the bottom slot while it shows; the cloud promo card stands in for it otherwise. */
    fun onAdVisibilityChanged(visible: Boolean) {
        setState { copy(showPromoAd = visible, showCloudFallback = !visible) }
    }

    class Factory(
        private val deviceRepository: DeviceRepository,
        private val mediaOperatePrefs: MediaOperatePrefs,
        private val selectionStore: SharedDeviceSelectionStore,
        private val pushCoordinator: PushCoordinator?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MoreViewModel(deviceRepository, mediaOperatePrefs, selectionStore, pushCoordinator) as T
    }

    private companion object {
        // The store listing the review falls back to, as the Device tab's prompt names it.
        const val STORE_PACKAGE_NAME = "com.view.ppcs"
        const val FEEDBACK_URI = "mailto:feedback@help.vendor.example"
    }
}
