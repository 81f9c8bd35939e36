/*
 * Builds DeviceViewModel over a CachingDeviceRepository around LocalDeviceRepository, with a PPCS
 * SDK and session manager whose cameras are read from a temp JSON file named by the
 * SimCameraNetwork system property. It then checks row statuses, the time-flag sync and deletion.
 * Three devices are saved in DevicePrefsLocalDataSource before the view model exists, and their
 * rows are expected to settle as Online, PasswordError and InvalidId. Every wait goes through
 * awaitState, which advances the main looper along with real time and fails after 20 seconds,
 * listing each row's id, status and timeStatus. tearDown clears the property and deletes the file.
 */
package com.pelvivio.look_cam.ui.device

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.p2p.pppp_api.sim.SimCameraNetwork
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.device.MmkvDeviceUsageStore
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchClient
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchDataSource
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshActivityTracker
import com.pelvivio.look_cam.repository.device.DeviceStatusStoreImpl
import com.pelvivio.look_cam.repository.device.LegacyMykjStatusRestrictionPolicy
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.device.OrderedDeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.PpcsLanSearchRepository
import com.pelvivio.look_cam.review.MmkvReviewPromptStateStore
import com.pelvivio.look_cam.review.PersistentReviewPromptTracker
import com.tencent.mmkv.MMKV
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Device tab's list and its row actions through DeviceViewModel as DeviceRouteEntry builds it, over the repositories wired as
 * ServiceLocator wires them, with cameras of the PPCS stand-in saved in the database.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    /**
     * Robolectric's application, which backs MMKV, the Room data source and the work-mode
     * resolver.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One no-op logger is shared by every component built below.
     */
    private val logger = NoOpDeviceViewModelLogger
    /**
     * JUnit creates a new instance for each test, so each test gets its own file. It lists two
     * online cameras: one with password 123456 and timeFlag 1, and one with password right-pw and
     * timeFlag 0.
     */
    private val cameras = File.createTempFile("device-list-cameras", ".json").apply {
        writeText(
            """{"cameras":[
              {"did":"BHCC-200001-ONLIN","password":"123456","online":true,"lan":false,
               "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000}},
              {"did":"CHCC-200002-PWDER","password":"right-pw","online":true,"lan":false,
               "login":{"deviceType":"ipc","timeStatus":0,"timeFlag":0,"audioType":0,"sampleRate":8000}}]}""",
        )
    }

    @After
    fun tearDown() {
        // Clearing the property keeps later tests in the same JVM from reading this test's camera
        // file.
        System.clearProperty(SimCameraNetwork.PROPERTY)
        cameras.delete()
    }

    private fun buildViewModel(dataSource: DevicePrefsLocalDataSource): DeviceViewModel {
        // The property is set before any PPCS object below is created.
        System.setProperty(SimCameraNetwork.PROPERTY, cameras.path)
        // MMKV must be initialized before the MMKV-backed usage and review-prompt stores are
        // built.
        MMKV.initialize(app)
        // oemId 1 is used in three places: here, in the session manager and in the restriction
        // policy.
        val sdkImpl = PpcsSdkImpl(logger, oemId = 1)
        // One executor is shared by the session manager and its cmd bus factory.
        val executor = PpcsCommandExecutorImpl(logger = logger)
        val sessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, sdkImpl),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger = logger, commandExecutor = executor),
            logger = logger,
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = true,
        )
        // The access checker is shared by LocalDeviceRepository and by both PpcsSdkCompatAdapter
        // instances.
        val accessChecker = PpcsSessionAccessChecker(sessionManager, logger)
        // The restriction policy is built with BLE provisioning inactive and isOnApNetwork always
        // false.
        val repository = CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = dataSource,
                sdk = PpcsSdkCompatAdapter(sdkImpl, accessChecker),
                accessChecker = accessChecker,
                logger = logger,
                restrictionPolicy = LegacyMykjStatusRestrictionPolicy(oemId = 1, isBleProvisioningActive = false, isOnApNetwork = { false }),
            ),
            logger = logger,
            deviceStatusStore = DeviceStatusStoreImpl(logger),
        )
        // The same CachingDeviceRepository backs both the view model and its status refresh
        // scheduler, and preloadedDevices is null, so no list is handed in up front.
        return DeviceViewModel.Factory(
            repository = repository,
            lanSearchRepository = PpcsLanSearchRepository(
                client = PpcsLanSearchClient(PpcsLanSearchDataSource(context = app, sdk = PpcsSdkCompatAdapter(sdkImpl, accessChecker), logger = logger)),
            ),
            sessionManager = sessionManager,
            deviceUsageStore = MmkvDeviceUsageStore(app),
            reviewPromptTracker = PersistentReviewPromptTracker(MmkvReviewPromptStateStore(app)),
            logger = logger,
            deviceStatusRefreshScheduler = OrderedDeviceStatusRefreshScheduler(
                repository = repository,
                logger = logger,
                owner = "home",
                activityTracker = DeviceStatusRefreshActivityTracker(),
            ),
            preloadedDevices = null,
        ).create(DeviceViewModel::class.java)
    }

    /**
     * Runs the main looper, its clock going on with the real time, until [settled] holds for the state: a command's
     * wait for the reply delays on the main dispatcher, which a looper whose clock stands still never resumes.
     */
    private fun DeviceViewModel.awaitState(what: String, settled: (DeviceUiState) -> Boolean) {
        // The deadline is 20 seconds of wall-clock time.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // The state is checked right after each 20 ms looper turn, so a state reached during
            // that turn returns before the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (settled(uiState.value)) return
            // The sleep gives IO and PPCS threads real time to move on.
            Thread.sleep(20)
        }
        // fail throws, so the function never returns normally after the deadline.
        fail("$what never happened: ${uiState.value.devices.map { listOf(it.deviceId, it.status, it.timeStatus) }}")
    }

    /** The list settles into [expected] (device id to status), all checks done. */
    private fun DeviceViewModel.awaitRows(expected: Map<String, DeviceStatus>) = awaitState("rows $expected") { state ->
        state.devices.associate { it.deviceId to it.status } == expected && !state.isLoading &&
            state.devices.all { it.statusPhase == DeviceRowStatusPhase.Idle }
    }

    @Test
    fun listShowsEachCameraWithItsStatusAndDeleteRemovesIt() {
        // The test keeps this data source so it can both seed devices and read them back after the
        // delete.
        val dataSource = DevicePrefsLocalDataSource(app, logger)
        // Room refuses the main thread, as in the app, where the repository calls it on IO.
        runBlocking(Dispatchers.IO) {
            dataSource.addDevice("B200001ONLIN", "Front door", "123456")
            // The JSON gives this camera the password right-pw, while the saved password is
            // wrong-pw.
            dataSource.addDevice("C200002PWDER", "Garden", "wrong-pw")
            // This id has no entry in the JSON camera list.
            dataSource.addDevice("B200003NOONE", "Nobody", "123456")
        }

        // The view model is built after seeding, so its first load sees all three devices.
        val viewModel = buildViewModel(dataSource)
        viewModel.awaitRows(
            mapOf(
                "B200001ONLIN" to DeviceStatus.Online,
                "C200002PWDER" to DeviceStatus.PasswordError,
                "B200003NOONE" to DeviceStatus.InvalidId,
            ),
        )
        // The online camera reported its time-flag support at login, and online cameras come first.
        val online = viewModel.uiState.value.devices.first()
        // The first row is the online camera.
        assertEquals("B200001ONLIN", online.deviceId)
        assertEquals(true, online.supportsTimeFlag)

        // Syncing its clock flips the camera's time flag (1 → 2) on the camera and in the row.
        viewModel.sendTimeFlag("B200001ONLIN")
        // The wait holds until the first row's timeStatus reads 2.
        viewModel.awaitState("time flag sent") { state -> state.devices.first().timeStatus == 2 }

        viewModel.deleteDevice("C200002PWDER")
        // Only the deleted row leaves the list; the other two keep their statuses.
        viewModel.awaitRows(mapOf("B200001ONLIN" to DeviceStatus.Online, "B200003NOONE" to DeviceStatus.InvalidId))
        // The database itself must now hold exactly these two ids, in this order.
        assertEquals(
            listOf("B200001ONLIN", "B200003NOONE"),
            runBlocking(Dispatchers.IO) { dataSource.readDeviceList().map { it.deviceId } },
        )
    }
}
