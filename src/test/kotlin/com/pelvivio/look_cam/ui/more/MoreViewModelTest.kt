/*
 * Builds MoreViewModel through its Factory with a PushCoordinator whose NetworkPushRepository
 * talks to VendorServer, then checks the view model's state and its one-shot events. setUp starts
 * and resets the server and initializes MMKV before any store is built, and tearDown stops the
 * server. State is checked by polling uiState while the main looper is advanced. Events are taken
 * one at a time from uiEvent, with the looper idled between short waits. The selection store is
 * kept in a field so a test can set the shared camera that the view model reads.
 */
package com.pelvivio.look_cam.ui.more

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.push.MmkvPushTokenStore
import com.pelvivio.look_cam.push.NetworkPushRepository
import com.pelvivio.look_cam.push.PushCoordinator
import com.pelvivio.look_cam.repository.device.FakeDeviceRepository
import com.pelvivio.look_cam.ui.device.filter.PersistentSharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.stubs.vendor.VendorServer
import com.pelvivio.stubs.vendor.routes.MessageRoutes
import com.tencent.mmkv.MMKV
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The More tab's view model as MoreRouteEntry builds it, with the push coordinator against the stand-in message server. */
@RunWith(RobolectricTestRunner::class)
class MoreViewModelTest {
    /**
     * Every log call is discarded, so the coordinator, its repository and its network client run
     * without output.
     */
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Kept as a field so a test can write a shared camera selection before calling
     * refreshCloudTarget.
     */
    private lateinit var selectionStore: PersistentSharedDeviceSelectionStore
    private lateinit var viewModel: MoreViewModel

    @Before
    fun setUp() {
        // reset follows start so each test begins from the server's reset state. The registration
        // count asserted later is counted from that point.
        VendorServer.start()
        VendorServer.reset()
        // Must run before MmkvPushTokenStore, DevicePrefsLocalDataSource and MmkvMediaOperatePrefs
        // are constructed below.
        MMKV.initialize(app)
        // The coordinator and its repository share oemId 1, and the repository and its network
        // client share PUSH_BASE_URL. The diagnostics test checks that registrations arrive at
        // MessageRoutes.
        val pushCoordinator = PushCoordinator(
            context = app,
            logger = QuietLogger,
            tokenStore = MmkvPushTokenStore(app),
            pushRepository = NetworkPushRepository(
                baseUrl = PUSH_BASE_URL,
                logger = QuietLogger,
                oemId = 1,
                networkClient = NetworkClientFactory.create(PUSH_BASE_URL, false, QuietLogger),
            ),
            preferencesLocalDataSource = DevicePrefsLocalDataSource(app, QuietLogger),
            oemId = 1,
            isDebug = false,
        )
        // The same prefs object is given to the selection store and to the factory, so a selection
        // set through the store is stored where the view model's prefs are.
        val mediaOperatePrefs = MmkvMediaOperatePrefs(app)
        selectionStore = PersistentSharedDeviceSelectionStore(mediaOperatePrefs)
        // Each test gets a fresh ViewModelStore and so a new view model. The store is never
        // cleared, so onCleared does not run.
        viewModel = ViewModelProvider.create(
            ViewModelStore(),
            MoreViewModel.Factory(
                deviceRepository = FakeDeviceRepository(),
                mediaOperatePrefs = mediaOperatePrefs,
                selectionStore = selectionStore,
                pushCoordinator = pushCoordinator,
            ),
        )[MoreViewModel::class]
    }

    @After
    fun tearDown() {
        VendorServer.stop()
    }

    /**
     * Polls for up to 10 seconds. Each pass advances the main looper by 50 ms of its clock and
     * sleeps 10 ms of real time so background work can finish. It returns the first state that
     * meets the condition, or fails with the last state seen once the deadline passes.
     */
    private fun awaitState(condition: (MoreUiState) -> Boolean): MoreUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(viewModel.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "state never matched: ${viewModel.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return viewModel.uiState.value
    }

    /**
     * Each try idles the main looper, then waits up to 50 ms for the first value on uiEvent. It
     * repeats until an event arrives, and the outer 10-second timeout throws if none ever does.
     */
    private fun nextEvent(): UiEvent = runBlocking {
        withTimeout(10_000) {
            var event: UiEvent? = null
            while (event == null) {
                shadowOf(Looper.getMainLooper()).idle()
                event = kotlinx.coroutines.withTimeoutOrNull(50) { viewModel.uiEvent.first() }
            }
            event
        }
    }

    @Test
    fun theVersionRowsLongPressShowsTheLogsAndPushRowsAndPushDiagnosticsRegistersAgain() {
        // Both debug rows start hidden, and a single long press reveals both of them.
        assertFalse(viewModel.uiState.value.showAppLogs)
        assertFalse(viewModel.uiState.value.showPushDiagnostics)
        viewModel.onVersionRowLongPress()
        assertTrue(viewModel.uiState.value.showAppLogs)
        assertTrue(viewModel.uiState.value.showPushDiagnostics)

        // The registration is sent every time, even when the server already has it.
        viewModel.onPushDiagnosticsClick()
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.push_diagnostics_ok)), nextEvent())
        viewModel.onPushDiagnosticsClick()
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.push_diagnostics_ok)), nextEvent())
        // Two clicks give two registrations on the server, counted since the reset in setUp.
        assertEquals(2, MessageRoutes.registrations().size)
    }

    @Test
    fun theCloudPromoFollowsTheSharedCameraAndOpensItsCloudStorage() {
        // FakeDeviceRepository names TK-0002-EFGH Backyard, which is the argument the promo
        // summary is expected to carry.
        selectionStore.setSelection(SharedDeviceSelection.Device("TK-0002-EFGH"), SharedSelectionSource.UserVideos)
        viewModel.refreshCloudTarget()
        // The target is resolved asynchronously, so the state is polled until a device ID appears.
        val state = awaitState { it.cloudTargetDeviceId != null }
        assertEquals("TK-0002-EFGH", state.cloudTargetDeviceId)
        assertEquals(UiText.Resource(R.string.more_cloud_promo_device, listOf("Backyard")), state.cloudPromoSummary)

        viewModel.onCloudPromoClick()
        // The click opens cloud storage for the device found above, with more as the entry source.
        assertEquals(UiEvent.OpenCloudStorage(deviceId = "TK-0002-EFGH", entrySource = "more"), nextEvent())
    }

    @Test
    fun rateUsAsksForAnInAppReview() {
        viewModel.onReviewClick()
        assertTrue(nextEvent() is UiEvent.RequestInAppReview)
    }

    private companion object {
        const val PUSH_BASE_URL = "http://push.legacy.example:8765/4gcardv/"
    }
}
