/*
 * Robolectric tests of the Message tab. setUp starts VendorServer and builds the object graph by
 * hand: one network client, a push coordinator and a PPCS session manager. It adds a caching
 * device repository that reports list changes to the push coordinator, a cached message repository
 * and a MessageViewModel in its own ViewModelStore. Tests save cameras, run startTab and poll
 * uiState with awaitState, which alternates idling the main looper and sleeping for other threads.
 * The push tests poll the server's registrations instead, and the last test drives the whole app
 * through MainActivity.
 */
package com.pelvivio.look_cam.ui.message

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.test.platform.app.InstrumentationRegistry
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.MessageHomeRoute
import com.pelvivio.look_cam.navigation.NavArgs
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.datasource.message.AlarmMessageLocalDataSourceImpl
import com.pelvivio.look_cam.datasource.message.NetworkMessageRemoteDataSource
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsConnectRestrictionPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.push.MmkvPushTokenStore
import com.pelvivio.look_cam.push.NetworkPushRepository
import com.pelvivio.look_cam.push.PushCoordinator
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.LegacyMykjStatusRestrictionPolicy
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.message.CachedMessageRepository
import com.pelvivio.look_cam.repository.message.LocalMessageRepository
import com.pelvivio.look_cam.ui.device.filter.PersistentSharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Message tab through MessageViewModel as MessageRouteEntry builds it, over the message
 * repository, device list and push coordinator as ServiceLocator wires them, against the stand-in
 * message server (stubs/data/vendor/message: 27 messages for B123456ABCDE, 3 for C654321FGHIJ,
 * none for B111111OFFLN).
 */
@RunWith(RobolectricTestRunner::class)
class MessageTabTest {
    /**
     * Discards every log call so test output stays quiet.
     */
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val logger: Logger = QuietLogger
    private lateinit var pushCoordinator: PushCoordinator
    private lateinit var deviceRepository: CachingDeviceRepository
    private lateinit var selectionStore: PersistentSharedDeviceSelectionStore
    private lateinit var viewModel: MessageViewModel

    @Before
    fun setUp() {
        // The server is started and reset before each test; tearDown stops it.
        VendorServer.start()
        VendorServer.reset()
        // MMKV must be initialised before the MMKV-backed token store and media prefs below are
        // created.
        MMKV.initialize(app)
        // This one client serves both the push repository and the message remote data source.
        val legacyClient = NetworkClientFactory.create(BASE_URL, false, logger)
        val devicePrefs = DevicePrefsLocalDataSource(app, logger)
        pushCoordinator = PushCoordinator(
            context = app,
            logger = logger,
            tokenStore = MmkvPushTokenStore(app),
            pushRepository = NetworkPushRepository(baseUrl = BASE_URL, logger = logger, oemId = 1, networkClient = legacyClient),
            preferencesLocalDataSource = devicePrefs,
            oemId = 1,
            isDebug = false,
        )
        // The session manager and its command bus factory share one executor.
        val executor = PpcsCommandExecutorImpl(logger = logger)
        val sessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, PpcsSdkImpl(logger, oemId = 1)),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger = logger, commandExecutor = executor),
            logger = logger,
            connectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
                // No connect is ever blocked, and with warmSessionsEnabled false no session is
                // kept warm between connects.
                override fun shouldBlockConnect(virtualDeviceId: String): Boolean = false
            },
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = false,
        )
        // The same access checker goes to the SDK adapter and to the local repository.
        val accessChecker = PpcsSessionAccessChecker(sessionManager, logger)
        deviceRepository = CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = devicePrefs,
                sdk = PpcsSdkCompatAdapter(PpcsSdkImpl(logger, oemId = 1), accessChecker),
                accessChecker = accessChecker,
                logger = logger,
                restrictionPolicy = LegacyMykjStatusRestrictionPolicy(oemId = 1, isBleProvisioningActive = false, isOnApNetwork = { false }),
                deviceListChangeListener = pushCoordinator,
            ),
            logger = logger,
        )
        val mediaOperatePrefs = MmkvMediaOperatePrefs(app)
        // The selection store persists through the same media prefs the view model receives, so a
        // pick survives across startTab calls.
        selectionStore = PersistentSharedDeviceSelectionStore(mediaOperatePrefs)
        val messageRepository = CachedMessageRepository(
            delegate = LocalMessageRepository(
                localDataSource = AlarmMessageLocalDataSourceImpl(app, logger),
                preferencesLocalDataSource = devicePrefs,
                remoteDataSource = NetworkMessageRemoteDataSource(baseUrl = BASE_URL, logger = logger, networkClient = legacyClient),
                logger = logger,
            ),
            cachePolicy = RepositoryCachePolicy.Default,
        )
        // A fresh ViewModelStore in each setUp keeps the view model from being shared between
        // tests.
        viewModel = ViewModelProvider.create(
            ViewModelStore(),
            MessageViewModel.Factory(
                messageRepository = messageRepository,
                deviceRepository = deviceRepository,
                mediaOperatePrefs = mediaOperatePrefs,
                refreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            ),
        )[MessageViewModel::class]
    }

    @After
    fun tearDown() {
        // Tests that point the message data at another file set this property, so it is cleared
        // before the next test.
        System.clearProperty(MessageRoutes.DATA_PROPERTY)
        VendorServer.stop()
    }

    /**
     * Order matters: with no shared choice, the first saved camera becomes the selection.
     */
    private fun saveCameras() = runBlocking {
        deviceRepository.addDevice("B123456ABCDE", "Front Door", "123456")
        deviceRepository.addDevice("C654321FGHIJ", "Hall", "123456")
        deviceRepository.addDevice("B111111OFFLN", "Garage", "123456")
    }

    // What MessageRouteEntry does as the tab starts: onStart, then the shared selection applied and
    // a fallback stored back.
    private fun startTab() {
        viewModel.onStart()
        val resolution = runBlocking { viewModel.applySharedSelection(selectionStore.currentSelection()) }
        // The resolved selection is written back only when it differs from the stored one, tagged
        // MessageAutoResolve unless the resolution names a source.
        resolution.writeBackSelection?.takeIf { it != selectionStore.currentSelection() }?.let {
            selectionStore.setSelection(it, resolution.writeBackSource ?: SharedSelectionSource.MessageAutoResolve)
        }
    }

    // The view model works on the main looper and the repositories on IO: run both until it holds.
    private fun awaitState(condition: (MessageUiState) -> Boolean): MessageUiState {
        // Each round idles the main looper for 50 ms, then sleeps 10 ms for work on other threads;
        // after 10 seconds check fails with the last state in its message.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(viewModel.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "state never matched: ${viewModel.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return viewModel.uiState.value
    }

    /**
     * Idle means no initial load, refresh or next-page load is running.
     */
    private fun awaitIdle() = awaitState { !it.isLoading && !it.isRefreshing && !it.isLoadingMore }

    /**
     * This wait only sleeps 20 ms between checks and never idles the looper, for up to 10 seconds.
     */
    private fun awaitRegistrations(count: Int): List<MessageRoutes.Registration> {
        val deadline = System.currentTimeMillis() + 10_000
        while (MessageRoutes.registrations().size < count) {
            check(System.currentTimeMillis() < deadline) { "registrations: ${MessageRoutes.registrations()}" }
            Thread.sleep(20)
        }
        return MessageRoutes.registrations()
    }

    @Test
    fun aCamerasFirstPageThenTheNextNewestFirst() {
        saveCameras()
        startTab()
        var state = awaitState { it.messages.isNotEmpty() && !it.isLoading }
        // With no choice shared yet the first saved camera is shown, and stored back for the other tabs.
        assertEquals("B123456ABCDE", state.selectedDeviceId)
        assertEquals(SharedDeviceSelection.Device("B123456ABCDE"), selectionStore.currentSelection())
        // The first page holds 20 of the camera's 27 messages, so more can be loaded.
        assertEquals(20, state.messages.size)
        assertTrue(state.canLoadMore)
        val newest = state.messages.first()
        assertEquals("B123456ABCDE-27", newest.id)
        assertEquals("2026-05-08 14:14:00", newest.datetime)
        assertEquals("Front Door", newest.deviceAlias)
        assertEquals(UiText.Resource(R.string.message_type_motion), newest.typeLabel)
        // Message 27 came without a picture: opening it in the browser only explains why.
        assertEquals(0, newest.fileCount)
        viewModel.openInBrowser(newest)
        // uiEvent.first waits up to 5 seconds for the next event the view model emits.
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.message_open_unavailable)), runBlocking { withTimeout(5_000) { viewModel.uiEvent.first() } })
        val withTwo = state.messages[2]
        // The message at index 2 has two files, so opening it gives an OpenBrowser event for its
        // first file's address.
        assertEquals(2, withTwo.fileCount)
        assertEquals(UiText.Resource(R.string.message_type_ai), state.messages[1].typeLabel)
        // Picture addresses point at the server the client's setting names.
        assertTrue(withTwo.firstFileUrl!!.startsWith(VendorServer.baseUrl + "/push.legacy.example/4gcardv/pic/"))
        viewModel.openInBrowser(withTwo)
        assertEquals(UiEvent.OpenBrowser(withTwo.firstFileUrl!!), runBlocking { withTimeout(5_000) { viewModel.uiEvent.first() } })

        viewModel.loadMore()
        // The wait ends once the list grows past 20 and the next-page load has finished.
        state = awaitState { it.messages.size > 20 && !it.isLoadingMore }
        // The second page adds the remaining 7, ending at message 1, and canLoadMore turns false.
        assertEquals(27, state.messages.size)
        assertEquals("B123456ABCDE-1", state.messages.last().id)
        assertFalse(state.canLoadMore)
    }

    @Test
    fun switchingTheCameraAndAnEmptyCamera() {
        saveCameras()
        startTab()
        awaitState { it.messages.isNotEmpty() && !it.isLoading }

        // The filter sheet's pick, as the route entry passes it on.
        viewModel.selectDevice("C654321FGHIJ")
        // Setting the store as well matters for the last step of this test, where startTab reads
        // it back.
        selectionStore.setSelection(SharedDeviceSelection.Device("C654321FGHIJ"), SharedSelectionSource.UserMessage)
        var state = awaitIdle()
        assertEquals("C654321FGHIJ", state.selectedDeviceId)
        // Three messages fit on one page, newest first, so nothing more can be loaded.
        assertEquals(listOf("C654321FGHIJ-3", "C654321FGHIJ-2", "C654321FGHIJ-1"), state.messages.map { it.id })
        assertEquals("Hall", state.messages.first().deviceAlias)
        assertFalse(state.canLoadMore)

        // A camera without messages: no error, nothing loading, the empty panel's state.
        viewModel.selectDevice("B111111OFFLN")
        selectionStore.setSelection(SharedDeviceSelection.Device("B111111OFFLN"), SharedSelectionSource.UserMessage)
        state = awaitIdle()
        assertEquals("B111111OFFLN", state.selectedDeviceId)
        assertTrue(state.messages.isEmpty())
        assertFalse(state.isError)
        // The filter still offers all three saved cameras.
        assertEquals(3, state.deviceOptions.size)

        // The pick is kept: the tab shown again stays on it.
        startTab()
        // startTab reads the stored pick, which already matches, so nothing is written back.
        assertEquals("B111111OFFLN", awaitIdle().selectedDeviceId)
    }

    @Test
    fun aServerErrorShowsTheErrorPanelAndARetrySucceeds() {
        saveCameras()
        // The server's message data is gone: it answers HTTP 500.
        System.setProperty(MessageRoutes.DATA_PROPERTY, "message/missing.json")
        startTab()
        var state = awaitState { it.isError }
        // The error panel carries the server status 500 as the argument of common_error_server.
        assertEquals(UiText.Resource(R.string.common_error_server, listOf(500)), state.errorMessage)
        assertTrue(state.messages.isEmpty())

        System.clearProperty(MessageRoutes.DATA_PROPERTY)
        viewModel.refresh()
        // With the property cleared, the refresh loads the first page of 20 again and the error
        // clears.
        state = awaitState { !it.isRefreshing && !it.isError && it.messages.isNotEmpty() }
        assertEquals(20, state.messages.size)

        // Without any connection to the server the first page answers from the copy on the phone.
        System.setProperty(VendorServer.PROPERTY, "http://127.0.0.1:1")
        try {
            viewModel.refresh()
            state = awaitIdle()
            // No error is shown, and the list still starts with message 27.
            assertFalse(state.isError)
            assertEquals("B123456ABCDE-27", state.messages.first().id)
        } finally {
            System.setProperty(VendorServer.PROPERTY, VendorServer.baseUrl)
        }
    }

    @Test
    fun thePushTokenIsRegisteredOnceAndSentAgainWhenItChanges() {
        // start returns a Job, which is joined so the registration has been attempted before the
        // wait.
        runBlocking { pushCoordinator.start().join() }
        val first = awaitRegistrations(1).single()
        assertEquals("android", first.platform)
        assertEquals(app.packageName, first.app)
        // No camera is saved in this test yet, so the first registration lists no device ids.
        assertTrue(first.deviceIds.isEmpty())
        // Nothing changed: nothing is sent.
        runBlocking { pushCoordinator.start().join() }
        assertEquals(1, MessageRoutes.registrations().size)

        // A saved camera is registered with the same token.
        runBlocking { deviceRepository.addDevice("C654321FGHIJ", "Hall", "123456") }
        val second = awaitRegistrations(2)[1]
        // The token is unchanged; only the new device list caused this registration.
        assertEquals(first.token, second.token)
        assertEquals(listOf("C654321FGHIJ"), second.deviceIds)

        runBlocking { pushCoordinator.onNewToken("token-2").join() }
        // A new token registers again with the saved camera's id, making a third registration.
        assertEquals(listOf("C654321FGHIJ"), MessageRoutes.deviceIdsFor("token-2"))
        assertEquals(3, MessageRoutes.registrations().size)

        // The More tab's push diagnostics register again although nothing changed.
        assertEquals(AppResult.Success(Unit), runBlocking { pushCoordinator.checkRegistration() })
        assertEquals(4, MessageRoutes.registrations().size)
    }

    @Test
    fun aPushForASavedCameraSelectsIt() {
        saveCameras()
        startTab()
        awaitState { it.messages.isNotEmpty() && !it.isLoading }

        // What MessageRouteEntry does with the graph-handle keys MainActivity writes for a push.
        val deviceId = viewModel.findAvailablePushDeviceId(" C654321FGHIJ ")!!
        viewModel.selectDevice(deviceId, deviceId == viewModel.uiState.value.selectedDeviceId)
        val state = awaitIdle()
        assertEquals("C654321FGHIJ", state.selectedDeviceId)
        assertEquals(3, state.messages.size)

        // A camera that is not saved here: the tab asks again for the camera it shows.
        assertNull(viewModel.findAvailablePushDeviceId("Z000000UNKNW"))
        viewModel.refreshForPushOpen()
        // refreshForPushOpen marks a refresh at once, before any loading has run, and keeps the
        // camera selected.
        assertTrue(viewModel.uiState.value.isRefreshing)
        assertEquals("C654321FGHIJ", awaitIdle().selectedDeviceId)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aPictureOpensAndAPushSelectsItsCameraFromTheApp() {
        runBlocking {
            // This test uses the app's own ServiceLocator graph, not the one built in setUp, so
            // the cameras are saved there.
            ServiceLocator.deviceRepository.addDevice("B123456ABCDE", "Front Door", "123456")
            ServiceLocator.deviceRepository.addDevice("C654321FGHIJ", "Hall", "123456")
        }
        runAndroidComposeUiTest<MainActivity> {
            val main = activity!!
            // Several nodes can read "Messages"; the last one is clicked to open the tab.
            onAllNodesWithText("Messages").onLast().performClick()
            // The wait ends when the newest message's time is on screen.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("2026-05-08 14:14:00")).fetchSemanticsNodes().isNotEmpty() }
            // The newest message has no picture; the one before it has.
            onNodeWithText("2026-05-08 13:31:00").performClick()
            // Clicking the earlier message opens the local media preview; back returns to the
            // message home route.
            waitUntil(timeoutMillis = 10_000) { main.requireLookCamNavigator().currentRoute is LocalMediaPreviewRoute }
            runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
            waitUntil(timeoutMillis = 10_000) { main.requireLookCamNavigator().currentRoute is MessageHomeRoute }

            val push = Intent(main, MainActivity::class.java).putExtra(NavArgs.MESSAGE_PUSH_DEVICE_ID, "C654321FGHIJ")
            // onNewIntent is delivered on the UI thread, as for a push tapped while the activity
            // is running.
            runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, push) }
            // The tab is on the pushed camera once its alias "Hall" is shown.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Hall")).fetchSemanticsNodes().isNotEmpty() }
        }
        // Leaving the test closes the activity: it has to reach DESTROYED.
    }

    private companion object {
        /**
         * One base URL serves the legacy client, the push repository and the message data source;
         * picture addresses in the tab are built from its host.
         */
        const val BASE_URL = "http://push.legacy.example:8765/4gcardv/"
    }
}
