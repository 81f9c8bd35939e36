/*
 * Drives CloudStorageViewModel, built through its Factory, over a CachedCloudRepository that wraps
 * a NetworkCloudRepository aimed at VendorServer's base URL. It checks the loaded state, the
 * upload toggle, the region save and the buy event. The test starts the server, builds the
 * repository and view model, and collects uiEvent on the collectors scope before acting. Each
 * action finishes asynchronously, so every assertion comes after an awaitUntil poll of uiState.
 * After the two writes, the test reads the device info back through the same repository to see
 * what the cloud side now holds, and tearDown ends both the collector and the server.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.media.cloud.CloudAudioExportResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cloud.CachedCloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.repository.device.FakeDeviceRepository
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.stubs.vendor.VendorServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cloud storage panel of one camera, as its route entry builds it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner::class)
class CloudStorageViewModelTest {
    /**
     * Robolectric's application context, used for the MMKV prefs and by NetworkCloudRepository.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failing collector from cancelling the scope, and Main.immediate lets
     * a collector launched from the main thread start at once instead of waiting for a looper
     * turn.
     */
    private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After
    fun tearDown() {
        // The uiEvent collection never completes by itself, so only cancelling the scope ends it;
        // the server stops after that.
        collectors.cancel()
        VendorServer.stop()
    }

    @Test
    fun thePanelShowsThePlanAndChangesUploadAndRegion() = runBlocking {
        // The server is started inside the test but stopped in tearDown, so it stops even when an
        // assertion fails.
        VendorServer.start()
        // A Logger that drops every message; the same instance goes to the repository and to
        // NetworkClientFactory.
        val silent = object : Logger {
            override fun d(tag: String, message: String, throwable: Throwable?) = Unit
            override fun i(tag: String, message: String, throwable: Throwable?) = Unit
            override fun w(tag: String, message: String, throwable: Throwable?) = Unit
            override fun e(tag: String, message: String, throwable: Throwable?) = Unit
        }
        // One object fills all three media slots of NetworkCloudRepository and answers every call
        // with failure: remux and mux return false, and export returns Failed.
        val unused = object : CloudVideoRemuxer, CloudDownloadAudioExporter, CloudDownloadAudioMuxer {
            override suspend fun remux(input: File, output: File) = false
            override suspend fun export(input: File, output: File) = CloudAudioExportResult.Failed("unused")
            override suspend fun mux(video: File, audio: File?, output: File) = false
        }
        // The same repository instance is handed to the view model and is read directly further
        // down, so that check sees what the view model wrote through.
        val repository = CachedCloudRepository(
            NetworkCloudRepository(
                app, silent, NetworkClientFactory.create("https://api.vendor.example/", false, silent),
                MmkvCloudRegionPrefs(app), unused, unused, unused,
            ),
            RepositoryCachePolicy.Default,
        )
        val camera = "TK-0001-ABCD"
        // The DEVICE tab owner given here is the one expected back inside the OpenCloudBuy event
        // at the end.
        val viewModel = CloudStorageViewModel.Factory(
            deviceId = camera,
            context = "device",
            topLevelTabOwner = UiEvent.TopLevelTabOwner.DEVICE,
            cloudRepository = repository,
            deviceRepository = FakeDeviceRepository(),
            mediaOperatePrefs = MmkvMediaOperatePrefs(app),
            cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
        ).create(CloudStorageViewModel::class.java)
        val events = mutableListOf<UiEvent>()
        // Collection starts before any action, so the event sent by openCloudBuy lands in events.
        collectors.launch { viewModel.uiEvent.collect { events += it } }

        // Both conditions are required so the assertions below see the state after loading has
        // ended, not a name set while loading is still running.
        awaitUntil { viewModel.uiState.value.deviceName.isNotBlank() && !viewModel.uiState.value.isLoading }
        assertEquals("Front Door", viewModel.uiState.value.deviceName)
        assertEquals(0, viewModel.uiState.value.serviceIsTimeout)
        assertEquals(false, viewModel.uiState.value.cloudUploadEnabled)

        // Waiting for the toggling flag to clear keeps the upload write and the region write from
        // overlapping.
        viewModel.setCloudUploadEnabled(true)
        awaitUntil { !viewModel.uiState.value.isCloudUploadToggling }
        viewModel.saveCloudObsRegion(CloudObsRegions.Americas.key)
        awaitUntil { !viewModel.uiState.value.isCloudObsRegionSaving }
        assertEquals(CloudObsRegions.Americas, viewModel.uiState.value.cloudObsRegion)
        // If the result is not Success, the cast throws and fails the test.
        val info = (repository.getCloudDeviceInfo(camera) as AppResult.Success).data
        assertTrue(info.cloudUploadEnabled)
        // Saving CloudObsRegions.Americas.key is expected to leave the device info holding the
        // region key "us".
        assertEquals("us", info.obsRegionKey)

        viewModel.openCloudBuy()
        awaitUntil { events.isNotEmpty() }
        // single() also fails if more than one event arrived, so the buy action must emit exactly
        // one event.
        assertEquals(UiEvent.OpenCloudBuy(UiEvent.TopLevelTabOwner.DEVICE, camera), events.single())
    }

    /**
     * Polls condition for up to 10 seconds and throws IllegalStateException with "timed out" once
     * the deadline passes.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Advances the main looper's clock too, for the device list's own delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep gives the network and IO threads wall-clock time, which the shadow
            // clock alone does not.
            Thread.sleep(10)
        }
    }
}
