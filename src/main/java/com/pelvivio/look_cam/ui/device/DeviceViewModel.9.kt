/*
 * Defines the device screen's view model, built from device and LAN-search repositories, a PPCS
 * session manager, usage and review trackers, a logger, an optional status-refresh scheduler and
 * an optional preloaded device list. A nested factory holds these dependencies and hands them to
 * each new instance.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.NoopDeviceUsageStore
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker

/**
 * Carries DeviceUiState through BaseViewModel; the internal properties are visible across the
 * module, while the private ones and the scheduler parameter are not.
 */
class DeviceViewModel(
    internal val repository: DeviceRepository,
    internal val lanSearchRepository: LanSearchRepository,
    private val sessionManager: PpcsSessionManager,
    private val deviceUsageStore: DeviceUsageStore,
    internal val reviewPromptTracker: ReviewPromptTracker,
    internal val logger: Logger,
    deviceStatusRefreshScheduler: DeviceStatusRefreshScheduler?,
    private val preloadedDevices: List<Device>?,
) : BaseViewModel<DeviceUiState>() {

    /**
     * Omitted arguments fall back to no-op usage, review and logging implementations, with null
     * for the scheduler and the preloaded list.
     */
    class Factory(
        private val repository: DeviceRepository,
        private val lanSearchRepository: LanSearchRepository,
        private val sessionManager: PpcsSessionManager,
        private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
        private val logger: Logger = NoOpDeviceViewModelLogger,
        private val deviceStatusRefreshScheduler: DeviceStatusRefreshScheduler? = null,
        private val preloadedDevices: List<Device>? = null,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is never consulted: every call returns a new DeviceViewModel sharing the same
         * captured dependencies. The cast to T is unchecked because of type erasure, hence the
         * suppression.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DeviceViewModel(
                repository = repository,
                lanSearchRepository = lanSearchRepository,
                sessionManager = sessionManager,
                deviceUsageStore = deviceUsageStore,
                reviewPromptTracker = reviewPromptTracker,
                logger = logger,
                deviceStatusRefreshScheduler = deviceStatusRefreshScheduler,
                preloadedDevices = preloadedDevices,
            ) as T
    }

}
