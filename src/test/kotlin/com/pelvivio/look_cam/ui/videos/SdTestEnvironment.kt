/*
 * Points a simulated camera network at a temp JSON file through a system property and builds a
 * PPCS session manager over it. On top of the session manager it builds the SD-card file, local
 * media and device repositories, plus a factory for download centers. Property initializers and
 * the init block run in declaration order, so sdk exists before init uses it, and sessionManager
 * is set before the repositories below read it. A test creates one environment, builds download
 * centers as needed and must close it afterwards. Closing disconnects the listed devices, clears
 * the property, and deletes the temp file and the downloaded video folder. The top-level helpers
 * block the calling thread while polling for a state or condition.
 */
package com.pelvivio.look_cam.ui.videos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.p2p.pppp_api.sim.SimCamera
import com.p2p.pppp_api.sim.SimCameraNetwork
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatusStoreImpl
import com.pelvivio.look_cam.repository.device.LegacyMykjStatusRestrictionPolicy
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.ppcs.media.cloud.CloudAudioExportResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDeleteRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDownloadRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfVideoListRemoteDataSource
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsConnectRestrictionPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cloud.CachedCloudRepository
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.repository.devfile.CachedDeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.PpcsDeviceFileRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.ui.download.AndroidDownloadNotificationController
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadCenterStore
import com.pelvivio.look_cam.ui.download.DownloadTaskUi
import com.pelvivio.look_cam.ui.download.MmkvDownloadCenterStore
import com.pelvivio.look_cam.ui.download.SdDownloadRequest
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The PPCS stand-in with the cameras of [camerasJson] (app ids [deviceIds]), and the SD-card and download objects wired
 * the way ServiceLocator wires them.
 */
internal class SdTestEnvironment(camerasJson: String, private val deviceIds: List<String>) : AutoCloseable {
    /**
     * Swallows every log call, so the wired objects run without writing logs.
     */
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    val app: Application = ApplicationProvider.getApplicationContext()
    val logger: Logger = QuietLogger
    /**
     * SD downloads and their partial .temp files are written here, and close deletes the folder.
     */
    val videoDir = File(CacheRootPath.get(app), "Video")
    /**
     * The cameras are written to a file because the simulator is given a path, not the JSON
     * itself.
     */
    private val camerasFile = File.createTempFile("sd-cameras", ".json").apply { writeText(camerasJson) }
    val sessionManager: PpcsSessionManagerImpl
    private val sdk = PpcsSdkImpl(logger, oemId = 1)

    init {
        // Set before any session connects, so the simulator serves exactly the cameras from
        // camerasJson.
        System.setProperty(SimCameraNetwork.PROPERTY, camerasFile.path)
        // MMKV is initialized before any of the MMKV-backed stores and prefs built below are
        // created.
        MMKV.initialize(app)
        // One executor is shared by the session manager and its command bus factory.
        val executor = PpcsCommandExecutorImpl(logger = logger)
        sessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, sdk),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger = logger, commandExecutor = executor),
            logger = logger,
            connectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
                // Never refuses a connection, so every simulated camera can be reached.
                override fun shouldBlockConnect(virtualDeviceId: String): Boolean = false
            },
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = true,
        )
    }

    /**
     * All three PPCS data sources take the same session manager, so listing, downloading and
     * deleting go through the same sessions.
     */
    val deviceFileRepository = CachedDeviceFileRepository(
        delegate = PpcsDeviceFileRepository(
            context = app,
            remoteDataSource = PpcsTfVideoListRemoteDataSource(logger = logger, sessionManager = sessionManager),
            downloadRemoteDataSource = PpcsTfFileDownloadRemoteDataSource(logger = logger, sessionManager = sessionManager),
            deleteRemoteDataSource = PpcsTfFileDeleteRemoteDataSource(logger = logger, sessionManager = sessionManager),
        ),
        cachePolicy = RepositoryCachePolicy.Default,
    )
    val mediaRepository = CachedMediaRepository(
        delegate = LocalMediaRepository(localDataSource = LocalMediaDataSource(app, logger)),
        cachePolicy = RepositoryCachePolicy.Default,
    )
    /**
     * A single SD invalidation store is shared by the tests and every download center built here.
     * The cloud and local-media stores are created fresh for each center.
     */
    val sdRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
    /**
     * The same checker is handed to both the SDK adapter and the device repository.
     */
    private val accessChecker = PpcsSessionAccessChecker(sessionManager, logger)
    val deviceRepository = CachingDeviceRepository(
        delegate = LocalDeviceRepository(
            localDataSource = DevicePrefsLocalDataSource(app, logger),
            sdk = PpcsSdkCompatAdapter(sdk, accessChecker),
            accessChecker = accessChecker,
            logger = logger,
            restrictionPolicy = LegacyMykjStatusRestrictionPolicy(oemId = 1, isBleProvisioningActive = false, isOnApNetwork = { false }),
        ),
        logger = logger,
        deviceStatusStore = DeviceStatusStoreImpl(logger),
    )

    // Cloud downloads are not exercised here, so the cloud processing steps are never reached.
    private val noProcessing = object : CloudVideoRemuxer, CloudDownloadAudioExporter, CloudDownloadAudioMuxer {
        // Each processing step just returns a failure value.
        override suspend fun remux(input: File, output: File) = false
        override suspend fun export(input: File, output: File) = CloudAudioExportResult.Failed("unused")
        override suspend fun mux(video: File, audio: File?, output: File) = false
    }

    /** A download center as the app builds it; a second one over a new store is the app after a restart. */
    fun downloadCenter(store: DownloadCenterStore = MmkvDownloadCenterStore(app)) = DownloadCenterRepository(
        cloudRepository = CachedCloudRepository(
            delegate = NetworkCloudRepository(
                context = app,
                logger = logger,
                networkClient = NetworkClientFactory.create("https://api.vendor.example/", false, logger),
                regionPrefs = MmkvCloudRegionPrefs(app),
                cloudVideoRemuxer = noProcessing,
                cloudDownloadAudioExporter = noProcessing,
                cloudDownloadAudioMuxer = noProcessing,
            ),
            cachePolicy = RepositoryCachePolicy.Default,
        ),
        deviceFileRepository = deviceFileRepository,
        mediaRepository = mediaRepository,
        cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
        sdRefreshInvalidationStore = sdRefreshInvalidationStore,
        localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
        store = store,
        logger = logger,
        notificationController = AndroidDownloadNotificationController(app, logger),
    )

    /** The bytes the stand-in camera serves for [path]. */
    fun cameraBytes(path: String, from: Int, until: Int) = ByteArray(until - from) { SimCamera.fileByte(path, (from + it).toLong()) }

    override fun close() {
        // Disconnects every device passed in, so no session is left open when the next environment
        // starts.
        runBlocking { deviceIds.forEach { sessionManager.disconnect(it) } }
        System.clearProperty(SimCameraNetwork.PROPERTY)
        camerasFile.delete()
        // Removes downloaded and partial files, so a later test never resumes from this one's
        // leftovers.
        videoDir.deleteRecursively()
    }
}

/** Waits until the task is shown (active or history) in a state [until] accepts. */
internal fun DownloadCenterRepository.awaitTask(taskId: String, until: (DownloadTaskUi) -> Boolean): DownloadTaskUi =
    runBlocking {
        // Throws a timeout cancellation if no matching state appears within 30 seconds.
        withTimeout(30_000L) {
            // Searches the active and history lists together, so the task is found whether it is
            // running or finished. Because first only accepts a non-null match, the !! cannot
            // fail.
            uiState.map { state -> (state.activeTasks + state.historyTasks).firstOrNull { it.taskId == taskId } }
                .first { it != null && until(it) }!!
        }
    }

/**
 * Blocks the caller until enqueueSdDownload returns the new task id.
 */
internal fun DownloadCenterRepository.enqueueSdDownloadBlocking(request: SdDownloadRequest): String =
    runBlocking { enqueueSdDownload(request) }

/** Waits (off the main looper) until [condition] holds. */
internal fun awaitTrue(condition: () -> Boolean) {
    // Polls every 10 ms. After 10 seconds check throws an IllegalStateException.
    val deadline = System.currentTimeMillis() + 10_000L
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition never held" }
        Thread.sleep(10L)
    }
}
