/*
 * Builds the app's whole object graph once per Application in init and hands out the shared
 * instances through getters. Each instance sits in a nullable backing field; its getter throws
 * with "ServiceLocator not initialized" until init has assigned it, so init must run before any
 * getter is read. Many services are wired to the same shared pieces: the PPCS session manager, the
 * device prefs data source, one cache policy, and the cloud media tools. The app-state hooks
 * forward foreground, background and time-zone events to those services through safe calls, so
 * they do nothing before init. Live-preview and cloud-playback controllers are cached per trimmed
 * device id under separate locks, and resetForTest stops them before clearing every field.
 */
package com.pelvivio.look_cam.di

import android.app.Application

import androidx.core.content.ContextCompat

import com.kongzue.dialogx.DialogX
import com.pelvivio.dialog.api.DialogBackDispatcher
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.DialogUiConfig
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.dialogx.DialogXDialogsFactory
import com.pelvivio.dialog.dialogx.DialogXRendererConfig
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ads.ConsentManager
import com.pelvivio.look_cam.ads.UmpConsentManager
import com.pelvivio.look_cam.base.network.NetworkAvailabilityMonitor
import com.pelvivio.look_cam.base.network.NetworkAvailabilityMonitorFactory
import com.pelvivio.look_cam.base.permission.PermissionRequester
import com.pelvivio.look_cam.base.permission.PermissionRequesterFactory
import com.pelvivio.look_cam.ble.BleProvisioningSessionStore
import com.pelvivio.look_cam.ble.BleWifiProvisioner
import com.pelvivio.look_cam.ble.BleWifiProvisioning
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.LoggerFactory
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.common.toast.AppToaster
import com.pelvivio.look_cam.common.toast.AppToasterFactory
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadDataSource
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.MmkvDeviceUsageStore
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.datasource.message.AlarmMessageLocalDataSourceImpl
import com.pelvivio.look_cam.datasource.message.NetworkMessageRemoteDataSource
import com.pelvivio.look_cam.datasource.prefs.LegacyWifiPasswordStore
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchClient
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchDataSource
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackControllerImpl
import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamConverterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudVideoRemuxer
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDeleteRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDownloadRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfVideoListRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.live.InMemoryLivePreviewSessionHandoffStore
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewControllerImpl
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewSessionHandoffStore
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsConnectRestrictionPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsIdleSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsWarmSessionAppStateController
import com.pelvivio.look_cam.ppcs.session.PpcsWarmSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.push.MmkvPushTokenStore
import com.pelvivio.look_cam.push.NetworkPushRepository
import com.pelvivio.look_cam.push.PushCoordinator
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cloud.CachedCloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudObsRegionStartupSyncCoordinator
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepository
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepositoryImpl
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.repository.devfile.CachedDeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.PpcsDeviceFileRepository
import com.pelvivio.look_cam.repository.device.AlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.ApDeviceProvisioningRepository
import com.pelvivio.look_cam.repository.device.ApNetworkContextMonitorFactory
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.DevicePasswordRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshActivityTracker
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.DeviceStatusStore
import com.pelvivio.look_cam.repository.device.DeviceStatusStoreImpl
import com.pelvivio.look_cam.repository.device.ForegroundDeviceStatusRefreshCoordinator
import com.pelvivio.look_cam.repository.device.ImeiDeviceLookupRepository
import com.pelvivio.look_cam.repository.device.IrSettingsRepository
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.repository.device.LegacyMykjStatusRestrictionPolicy
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.device.NetworkImeiDeviceLookupRepository
import com.pelvivio.look_cam.repository.device.OrderedDeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.PpcsAlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsApDeviceProvisioningRepository
import com.pelvivio.look_cam.repository.device.PpcsDeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.PpcsDevicePasswordRepository
import com.pelvivio.look_cam.repository.device.PpcsIrSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsLanSearchRepository
import com.pelvivio.look_cam.repository.device.PpcsSdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsWifiConfigRepository
import com.pelvivio.look_cam.repository.device.SdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.WifiConfigRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.repository.message.CachedMessageRepository
import com.pelvivio.look_cam.repository.message.LocalMessageRepository
import com.pelvivio.look_cam.repository.message.MessageRepository
import com.pelvivio.look_cam.review.GooglePlayInAppReviewManager
import com.pelvivio.look_cam.review.InAppReviewManager
import com.pelvivio.look_cam.review.MmkvReviewPromptStateStore
import com.pelvivio.look_cam.review.PersistentReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.startup.InMemoryStartupBootstrapStore
import com.pelvivio.look_cam.startup.StartupBootstrapStore
import com.pelvivio.look_cam.ui.device.filter.PersistentSharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.dialog.DialogService
import com.pelvivio.look_cam.ui.dialog.LegacyDialogServiceAdapter
import com.pelvivio.look_cam.ui.download.AndroidDownloadNotificationController
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadCenterStore
import com.pelvivio.look_cam.ui.download.DownloadNotificationController
import com.pelvivio.look_cam.ui.download.MmkvDownloadCenterStore
import com.pelvivio.look_cam.ui.media.preview.InMemoryMediaPreviewSessionStore
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSessionStore
import com.pelvivio.look_cam.ui.media.thumbnail.ViewedMediaThumbnailStore
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Simple dependency injection container using object singleton.
 */
object ServiceLocator {
    
    /**
     * Each backing field stays null until init assigns it. The public getters below wrap it in
     * requireNotNull. The lifecycle hooks and release functions read these fields directly with
     * safe calls, so they are no-ops before init or after a reset.
     */
    private var _logger: Logger? = null
    private var _toaster: AppToaster? = null
    private var _permissionRequester: PermissionRequester? = null
    private var _networkAvailabilityMonitor: NetworkAvailabilityMonitor? = null
    private var _networkClient: NetworkClient? = null
    /**
     * Three separate clients are kept, one per base URL. The legacy client is shared by the push
     * repository and the message remote data source, and both of those also receive the same base
     * URL literal as a string.
     */
    private var _legacyNetworkClient: NetworkClient? = null
    private var _imeiLookupNetworkClient: NetworkClient? = null
    private var _dialogBackDispatcher: DialogBackDispatcher? = null
    private var _deviceRepository: DeviceRepository? = null
    /**
     * Nulled by terminateDeviceStatusRefresh, after which onAppMovedToForeground and
     * onAppMovedToBackground skip it.
     */
    private var _homeDeviceStatusRefreshScheduler: DeviceStatusRefreshScheduler? = null
    private var _imeiDeviceLookupRepository: ImeiDeviceLookupRepository? = null
    private var _deviceStatusStore: DeviceStatusStore? = null
    private var _deviceUsageStore: DeviceUsageStore? = null
    /**
     * No getter exposes this coordinator. It is driven only through onAppMovedToForeground,
     * onAppMovedToBackground, setDeviceHomeVisible and terminateDeviceStatusRefresh.
     */
    private var _foregroundDeviceStatusRefreshCoordinator: ForegroundDeviceStatusRefreshCoordinator? = null
    private var _lanSearchRepository: LanSearchRepository? = null
    private var _apDeviceProvisioningRepository: ApDeviceProvisioningRepository? = null
    private var _wifiConfigRepository: WifiConfigRepository? = null
    private var _bleWifiProvisioner: BleWifiProvisioning? = null
    private var _bleProvisioningSessionStore: BleProvisioningSessionStore? = null
    private var _sdCardSettingsRepository: SdCardSettingsRepository? = null
    private var _irSettingsRepository: IrSettingsRepository? = null
    private var _alarmSettingsRepository: AlarmSettingsRepository? = null
    private var _devicePasswordRepository: DevicePasswordRepository? = null
    private var _deviceMaintenanceRepository: DeviceMaintenanceRepository? = null
    private var _mediaRepository: MediaRepository? = null
    private var _mediaOperatePrefs: MediaOperatePrefs? = null
    private var _sharedDeviceSelectionStore: SharedDeviceSelectionStore? = null
    private var _mediaPreviewSessionStore: MediaPreviewSessionStore? = null
    private var _viewedMediaThumbnailStore: ViewedMediaThumbnailStore? = null
    private var _livePreviewSessionHandoffStore: LivePreviewSessionHandoffStore? = null
    /**
     * There are four independent invalidation stores, one each for cloud, local media, messages
     * and SD pages. Marking one dirty does not affect the others. The region sync callback writes
     * to the cloud store, and the download center repository receives the cloud, SD and
     * local-media stores.
     */
    private var _cloudRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _messageRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _sdRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _startupBootstrapStore: StartupBootstrapStore? = null
    private var _messageRepository: MessageRepository? = null
    private var _deviceFileRepository: DeviceFileRepository? = null
    private var _cloudRepository: CloudRepository? = null
    /**
     * Exposed only through cloudObsRegionStartupSyncCoordinatorOrNull, which returns null rather
     * than throwing before init.
     */
    private var _cloudObsRegionStartupSyncCoordinator: CloudObsRegionStartupSyncCoordinator? = null
    private var _legacyCloudDownloadRepository: LegacyCloudDownloadRepository? = null
    private var _dialogService: DialogService? = null
    private var _dialogs: Dialogs? = null
    private var _downloadCenterStore: DownloadCenterStore? = null
    private var _downloadNotificationController: DownloadNotificationController? = null
    private var _downloadCenterRepository: DownloadCenterRepository? = null
    private var _consentManager: ConsentManager? = null
    private var _inAppReviewManager: InAppReviewManager? = null
    private var _reviewPromptTracker: ReviewPromptTracker? = null
    private var _pushCoordinator: PushCoordinator? = null
    private var _ppcsSdk: PpcsBootstrapSdk? = null
    private var _ppcsAccessChecker: PpcsAccessChecker? = null
    private var _ppcsSessionManager: PpcsSessionManager? = null
    /**
     * linkedMapOf is not thread-safe, so every read and write of this map happens inside
     * synchronized on its own lock object. A live-preview lookup never waits on a cloud-playback
     * lookup, or the reverse.
     */
    private val retainedLivePreviewControllersLock = Any()
    /**
     * Keyed by trimmed virtual device id, with at most one retained controller per id. Entries
     * leave only through the two release functions, and the map keeps insertion order.
     */
    private val retainedLivePreviewControllers = linkedMapOf<String, LivePreviewController>()
    private val retainedCloudEncryptedPlaybackControllersLock = Any()
    /**
     * Follows the same rules as the live-preview map above, but is guarded by its own lock.
     */
    private val retainedCloudEncryptedPlaybackControllers = linkedMapOf<String, CloudEncryptedPlaybackController>()
    /**
     * Written at the end of the synchronized init and by resetForTest.
     * refreshDialogXThemeResources reads it without the lock, so Volatile makes the latest write
     * visible to it.
     */
    @Volatile
    private var initialized = false
    /**
     * Reading this before init throws UninitializedPropertyAccessException. This matters for
     * refreshDialogXThemeResources, which is guarded only by initialized, and for the controller
     * factories.
     */
    private lateinit var app: Application
    
    /**
     * Initialize the service locator with application context.
     */
    @Synchronized
    fun init(app: Application) {
        // A process runs one Application; only an emulated process (Robolectric: one per test, after the last one's
        // onTerminate) brings a new one, which gets its own services.
        if (initialized && this.app === app) return
        
        // Assigned first because dialogXRendererConfig and the controller factories read app. It
        // is also the value the identity check above compares against on the next call.
        this.app = app
        // Masks the FLAG_DEBUGGABLE bit out of the application flags; any non-zero result means a
        // debuggable build. The same expression is recomputed in both controller factories.
        val isDebug = (app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Must come first, because almost every constructor below takes the logger getter, which
        // throws while _logger is null.
        _logger = LoggerFactory.create(app, isDebug)
        _consentManager = UmpConsentManager(app, logger, isDebug)
        _inAppReviewManager = GooglePlayInAppReviewManager(app, logger)
        // The toaster factory is given the application before create is called on it.
        AppToasterFactory.init(app)
        _toaster = AppToasterFactory.create()
        _permissionRequester = PermissionRequesterFactory.create()
        _networkAvailabilityMonitor = NetworkAvailabilityMonitorFactory.create(app)

        // Records the fixed identifiers this build wires into its components at startup.
        logger.i(TAG, "oem=1 flavor=LookCam")

        // The primary API client is later handed only to NetworkCloudRepository.
        _networkClient = NetworkClientFactory.create("https://api.vendor.example/", isDebug, logger)
        // Used by the push repository and the alarm message remote data source.
        _legacyNetworkClient =
            NetworkClientFactory.create("http://push.legacy.example:8765/4gcardv/", isDebug, logger)
        // Used only by the IMEI device lookup repository below.
        _imeiLookupNetworkClient =
            NetworkClientFactory.create("http://lookup.vendor.example:8000/", isDebug, logger)
        // BLE provisioning is fixed to false here. The AP-network input is a lambda, so it is
        // checked on every policy query, not once at init.
        val legacyDeviceStatusRestrictionPolicy = LegacyMykjStatusRestrictionPolicy(
            oemId = 1,
            isBleProvisioningActive = false,
            isOnApNetwork = { isApModeWifi(app) }
        )
        // Connect attempts follow the same restriction as status refresh.
        val ppcsConnectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
            // Connect permission is delegated to the status-query rule. Whatever the legacy policy
            // decides for a device id, including its AP-network input, also decides whether a
            // connect is blocked.
            override fun shouldBlockConnect(virtualDeviceId: String): Boolean =
                legacyDeviceStatusRestrictionPolicy.shouldRestrictStatusQuery(virtualDeviceId)
        }
        // One SDK implementation and one command executor are shared. The connector and the compat
        // adapter wrap the same SDK object, and the session manager and its command-bus factory
        // use the same executor.
        val ppcsSdkImpl = PpcsSdkImpl(logger, oemId = 1)
        val ppcsCommandExecutor = PpcsCommandExecutorImpl(logger = logger)
        // The session manager is the hub for every PPCS-backed repository and data source created
        // below. Warm-session support is switched on through a constant.
        _ppcsSessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, ppcsSdkImpl),
            commandExecutor = ppcsCommandExecutor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(
                logger = logger,
                commandExecutor = ppcsCommandExecutor,
            ),
            logger = logger,
            connectRestrictionPolicy = ppcsConnectRestrictionPolicy,
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = ENABLE_PPCS_WARM_SESSION
        )
        // Has to follow the session manager assignment, since both checkNotNull calls read the
        // getter of a field set just above.
        _ppcsAccessChecker = PpcsSessionAccessChecker(checkNotNull(ppcsSessionManager), logger)
        // Consumers that take a PpcsBootstrapSdk receive this adapter, which pairs the raw SDK
        // with the access checker. Those consumers are the device repository, the LAN search data
        // source and the live preview controllers.
        _ppcsSdk = PpcsSdkCompatAdapter(ppcsSdkImpl, checkNotNull(ppcsAccessChecker))
        // The media prefs must exist before the selection store below, which is built on top of
        // them.
        _mediaOperatePrefs = MmkvMediaOperatePrefs(app)
        // This one instance is both the UI-facing shared selection store and the device
        // repository's deviceSelectionCleaner. Both therefore work on the same selection state.
        val persistentSharedDeviceSelectionStore = PersistentSharedDeviceSelectionStore(checkNotNull(mediaOperatePrefs))
        _sharedDeviceSelectionStore = persistentSharedDeviceSelectionStore
        // A single prefs data source is shared by the push coordinator, the device repository, the
        // message repository and the cloud region sync coordinator.
        val devicePrefsLocalDataSource = DevicePrefsLocalDataSource(app, logger)
        _deviceUsageStore = MmkvDeviceUsageStore(app)
        val pushTokenStore = MmkvPushTokenStore(app)
        // Builds the push repository on the legacy client; it is used only by the push coordinator
        // below.
        val pushRepository = NetworkPushRepository(
            baseUrl = "http://push.legacy.example:8765/4gcardv/",
            logger = logger,
            oemId = 1,
            networkClient = checkNotNull(legacyNetworkClient),
        )
        // This coordinator is also handed to LocalDeviceRepository as its
        // deviceListChangeListener. onAppMovedToForeground starts it.
        _pushCoordinator = PushCoordinator(
            context = app,
            logger = logger,
            tokenStore = pushTokenStore,
            pushRepository = pushRepository,
            preferencesLocalDataSource = devicePrefsLocalDataSource,
            oemId = 1,
            isDebug = isDebug,
        )
        // Repository singleton for all devices list
        _deviceStatusStore = DeviceStatusStoreImpl(logger)
        // The caching wrapper and ForegroundDeviceStatusRefreshCoordinator are given the same
        // DeviceStatusStoreImpl, so both work against one status store.
        _deviceRepository = CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = devicePrefsLocalDataSource,
                sdk = ppcsSdk,
                accessChecker = ppcsAccessChecker,
                logger = logger,
                restrictionPolicy = legacyDeviceStatusRestrictionPolicy,
                deviceListChangeListener = pushCoordinator,
                deviceSelectionCleaner = persistentSharedDeviceSelectionStore,
            ),
            logger = logger,
            deviceStatusStore = requireNotNull(_deviceStatusStore),
        )
        // One activity tracker is shared by the "home" and "foreground" schedulers, which both
        // refresh through the same device repository.
        val refreshActivityTracker = DeviceStatusRefreshActivityTracker()
        // The home scheduler is paused with pending work cancelled on background, and unpaused on
        // foreground.
        _homeDeviceStatusRefreshScheduler = OrderedDeviceStatusRefreshScheduler(
            repository = deviceRepository,
            logger = logger,
            owner = "home",
            activityTracker = refreshActivityTracker,
        )
        // The coordinator gets its own scope on Dispatchers.IO. SupervisorJob keeps one failed
        // child from cancelling its siblings. Time comes from elapsedRealtime, a monotonic clock
        // that does not jump when the wall clock changes.
        _foregroundDeviceStatusRefreshCoordinator = ForegroundDeviceStatusRefreshCoordinator(
            deviceRepository = deviceRepository,
            deviceStatusStore = requireNotNull(_deviceStatusStore),
            scheduler = OrderedDeviceStatusRefreshScheduler(
                repository = deviceRepository,
                logger = logger,
                owner = "foreground",
                activityTracker = refreshActivityTracker,
            ),
            networkMonitor = networkAvailabilityMonitor,
            apContextMonitor = ApNetworkContextMonitorFactory.create(app),
            logger = logger,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            elapsedRealtime = { android.os.SystemClock.elapsedRealtime() },
        )
        // The application package name is sent as the IMEI business name, so the value depends on
        // the installed package id.
        _imeiDeviceLookupRepository = NetworkImeiDeviceLookupRepository(
            baseUrl = "http://lookup.vendor.example:8000/",
            imeiBusinessName = app.packageName,
            logger = logger,
            networkClient = checkNotNull(imeiLookupNetworkClient),
        )
        // LAN search goes through the access-checked SDK adapter, not the raw SDK implementation.
        _lanSearchRepository = PpcsLanSearchRepository(
            client = PpcsLanSearchClient(
                dataSource = PpcsLanSearchDataSource(
                    context = app,
                    sdk = checkNotNull(_ppcsSdk),
                    logger = logger
                )
            )
        )
        // AP provisioning, Wi-Fi config and the SD card, IR, alarm, password and maintenance
        // repositories below all talk to devices through the one shared session manager.
        _apDeviceProvisioningRepository = PpcsApDeviceProvisioningRepository(
            sessionManager = checkNotNull(_ppcsSessionManager),
            logger = logger
        )
        // The AP-mode check is a lambda, so it reflects the current network each time the
        // repository asks.
        _wifiConfigRepository = PpcsWifiConfigRepository(
            logger = logger,
            sessionManager = checkNotNull(_ppcsSessionManager),
            wifiPasswordStore = LegacyWifiPasswordStore(app),
            isApModeWifi = { ApNetworkDetector.isApModeContext(app) }
        )
        _bleWifiProvisioner = BleWifiProvisioner(
            context = app,
            logger = logger,
        )
        // Starts as an empty store; nothing is loaded into it here.
        _bleProvisioningSessionStore = BleProvisioningSessionStore()
        _sdCardSettingsRepository = PpcsSdCardSettingsRepository(
            logger = logger,
            sessionManager = checkNotNull(_ppcsSessionManager)
        )
        _irSettingsRepository = PpcsIrSettingsRepository(
            logger = logger,
            sessionManager = checkNotNull(_ppcsSessionManager)
        )
        _alarmSettingsRepository = PpcsAlarmSettingsRepository(
            logger = logger,
            sessionManager = checkNotNull(_ppcsSessionManager)
        )
        // The password and maintenance repositories also get the device repository, unlike the
        // other settings repositories.
        _devicePasswordRepository = PpcsDevicePasswordRepository(
            logger = logger,
            sessionManager = checkNotNull(_ppcsSessionManager),
            deviceRepository = deviceRepository,
        )
        _deviceMaintenanceRepository = PpcsDeviceMaintenanceRepository(
            logger = logger,
            sessionManager = checkNotNull(_ppcsSessionManager),
            deviceRepository = deviceRepository,
        )
        // One policy instance is shared by the media, message, cloud and device file caching
        // wrappers.
        val repositoryCachePolicy = RepositoryCachePolicy.Default
        _mediaRepository = CachedMediaRepository(
            delegate = LocalMediaRepository(
                localDataSource = LocalMediaDataSource(app, logger)
            ),
            cachePolicy = repositoryCachePolicy,
        )
        // The in-memory stores built here keep their state only for the life of the process.
        _mediaPreviewSessionStore = InMemoryMediaPreviewSessionStore()
        // Thumbnail state is kept under the app cache directory.
        _viewedMediaThumbnailStore = ViewedMediaThumbnailStore(app.cacheDir, logger)
        _livePreviewSessionHandoffStore = InMemoryLivePreviewSessionHandoffStore()
        // Review prompt state is persisted through an MMKV-backed store.
        _reviewPromptTracker = PersistentReviewPromptTracker(MmkvReviewPromptStateStore(app))
        // Assigned before the region sync coordinator below, whose callback marks entries in this
        // store.
        _cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        _localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        _messageRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        _sdRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        // resetForTest clears this store's contents before dropping the reference.
        _startupBootstrapStore = InMemoryStartupBootstrapStore()
        // Alarm messages combine a local data source, the shared prefs and the legacy-host remote
        // source, behind the shared cache policy.
        _messageRepository = CachedMessageRepository(
            delegate = LocalMessageRepository(
                localDataSource = AlarmMessageLocalDataSourceImpl(app, logger),
                preferencesLocalDataSource = devicePrefsLocalDataSource,
                remoteDataSource = NetworkMessageRemoteDataSource(
                    baseUrl = "http://push.legacy.example:8765/4gcardv/",
                    logger = logger,
                    networkClient = checkNotNull(legacyNetworkClient),
                ),
                logger = logger,
            ),
            cachePolicy = repositoryCachePolicy,
        )
        // The remuxer, audio exporter and audio muxer are created once and shared by
        // NetworkCloudRepository and the legacy stream converter.
        val cloudVideoRemuxer = FfmpegCliCloudVideoRemuxer(app, logger)
        val cloudDownloadAudioExporter = CloudDownloadAudioExporterImpl(logger)
        val cloudDownloadAudioMuxer = FfmpegCliCloudDownloadAudioMuxer(app, logger)
        // This uncached repository is kept as a local value. The region sync coordinator receives
        // it directly, while the public cloudRepository getter returns the cached wrapper built
        // from it.
        val cloudRepository = NetworkCloudRepository(
            context = app,
            logger = logger,
            networkClient = checkNotNull(networkClient),
            regionPrefs = MmkvCloudRegionPrefs(app),
            cloudVideoRemuxer = cloudVideoRemuxer,
            cloudDownloadAudioExporter = cloudDownloadAudioExporter,
            cloudDownloadAudioMuxer = cloudDownloadAudioMuxer,
        )
        // When a device's reported state is updated, its cloud pages are marked dirty with
        // ExternalInvalidation. The safe call skips this once the store field has been cleared.
        _cloudObsRegionStartupSyncCoordinator = CloudObsRegionStartupSyncCoordinator(
            logger = logger,
            deviceLocalDataSource = devicePrefsLocalDataSource,
            cloudRepository = cloudRepository,
            onReportedStateUpdated = { deviceId ->
                _cloudRefreshInvalidationStore?.markDirty(deviceId, PageRefreshReason.ExternalInvalidation)
            },
        )
        // This wrapper is what the cloudRepository getter returns.
        _cloudRepository = CachedCloudRepository(
            delegate = cloudRepository,
            cachePolicy = repositoryCachePolicy,
        )
        // The legacy cloud download path reuses the same ffmpeg remuxer, exporter and muxer
        // instances as the network cloud repository.
        _legacyCloudDownloadRepository = LegacyCloudDownloadRepositoryImpl(
            logger = logger,
            legacyCloudDownloadDataSource = LegacyCloudDownloadDataSource(app, logger),
            cloudLegacyCsStreamConverter = CloudLegacyCsStreamConverterImpl(
                cloudVideoRemuxer = cloudVideoRemuxer,
                cloudDownloadAudioExporter = cloudDownloadAudioExporter,
                cloudDownloadAudioMuxer = cloudDownloadAudioMuxer,
            )
        )
        // Listing, downloading and deleting files on the device's TF card each get their own data
        // source, all on the shared session manager, wrapped by the shared cache policy.
        _deviceFileRepository = CachedDeviceFileRepository(
            delegate = PpcsDeviceFileRepository(
                context = app,
                remoteDataSource = PpcsTfVideoListRemoteDataSource(
                    logger = logger,
                    sessionManager = checkNotNull(_ppcsSessionManager)
                ),
                downloadRemoteDataSource = PpcsTfFileDownloadRemoteDataSource(
                    logger = logger,
                    sessionManager = checkNotNull(_ppcsSessionManager)
                ),
                deleteRemoteDataSource = PpcsTfFileDeleteRemoteDataSource(
                    logger = logger,
                    sessionManager = checkNotNull(_ppcsSessionManager)
                ),
            ),
            cachePolicy = repositoryCachePolicy,
        )
        // Download center state is persisted through an MMKV-backed store.
        _downloadCenterStore = MmkvDownloadCenterStore(app)
        _downloadNotificationController = AndroidDownloadNotificationController(app, logger)
        // this.cloudRepository resolves to the getter, which returns the cached wrapper, not the
        // local uncached value of the same name. Downloads can then invalidate the cloud, SD and
        // local-media stores.
        _downloadCenterRepository = DownloadCenterRepository(
            cloudRepository = this.cloudRepository,
            deviceFileRepository = checkNotNull(deviceFileRepository),
            mediaRepository = checkNotNull(mediaRepository),
            cloudRefreshInvalidationStore = checkNotNull(_cloudRefreshInvalidationStore),
            sdRefreshInvalidationStore = checkNotNull(_sdRefreshInvalidationStore),
            localMediaRefreshInvalidationStore = checkNotNull(_localMediaRefreshInvalidationStore),
            store = requireNotNull(_downloadCenterStore),
            logger = logger,
            notificationController = requireNotNull(_downloadNotificationController),
        )
        // DialogX debug mode is switched off before the dialogs factory is created.
        DialogX.DEBUGMODE = false
        // iOS-style dialogs with an automatic theme. Unless a caller overrides them, dialogs are
        // cancelable, handle back, and close on a positive action.
        _dialogs = DialogXDialogsFactory.create(
            application = app,
            uiConfig = DialogUiConfig(
                style = DialogStyle.Ios,
                theme = DialogTheme.Auto,
                showImmersiveForAll = true,
                alignButtons = true,
                cancelableByDefault = true,
                backHandledByDefault = true,
                autoDismissOnPositiveDefault = true,
            ),
            rendererConfig = dialogXRendererConfig(),
        )
        // The back dispatcher comes from the same DialogX factory as the dialogs above.
        _dialogBackDispatcher = DialogXDialogsFactory.createBackDispatcher()
        // DialogService reaches the shared Dialogs through the legacy adapter.
        _dialogService = DialogService(
            dialogs = LegacyDialogServiceAdapter(checkNotNull(_dialogs), logger),
            logger = logger
        )
        
        // Set only after every assignment succeeds. If a constructor throws partway through,
        // initialized stays false and the next init call rebuilds everything from the start.
        initialized = true
    }

    /**
     * Returns quietly before init. Otherwise it re-reads the dialog background color from
     * resources and pushes a config carrying only that color, unlike dialogXRendererConfig, which
     * also sets theme, text size and immersive flags.
     */
    fun refreshDialogXThemeResources() {
        if (!initialized) {
            return
        }
        DialogXDialogsFactory.updateRendererConfig(
            DialogXRendererConfig(
                backgroundColor = ContextCompat.getColor(
                    app,
                    R.color.dialogx_ios_dialog_background,
                ),
            )
        )
    }

    /**
     * The initial renderer config gives a Light theme, while the UI config passed alongside it
     * asks for Auto. It also turns off closing the dialog page on back press.
     */
    private fun dialogXRendererConfig(): DialogXRendererConfig {
        return DialogXRendererConfig(
            theme = DialogTheme.Light,
            backgroundColor = ContextCompat.getColor(app, R.color.dialogx_ios_dialog_background),
            bottomMenuTextSizeSp = DIALOGX_BOTTOM_MENU_TEXT_SIZE_SP,
            enableImmersiveModeForAllDialogs = true,
            closeDialogPageWhenBackPressed = false,
        )
    }
    
    /**
     * Get Logger instance. Must call init() first.
     */
    val logger: Logger
        get() = requireNotNull(_logger) {
            "ServiceLocator not initialized"
        }

    /**
     * Get application toaster. Must call init() first.
     */
    val toaster: AppToaster
        get() = requireNotNull(_toaster) {
            "ServiceLocator not initialized"
        }

    /**
     * Get permission requester. Must call init() first.
     */
    val permissionRequester: PermissionRequester
        get() = requireNotNull(_permissionRequester) {
            "ServiceLocator not initialized"
        }

    /**
     * Like every non-null getter in this object, this throws IllegalArgumentException with the
     * not-initialized message when read before init or after resetForTest.
     */
    internal val networkAvailabilityMonitor: NetworkAvailabilityMonitor
        get() = requireNotNull(_networkAvailabilityMonitor) {
            "ServiceLocator not initialized"
        }

    internal val networkClient: NetworkClient
        get() = requireNotNull(_networkClient) {
            "ServiceLocator not initialized"
        }

    internal val legacyNetworkClient: NetworkClient
        get() = requireNotNull(_legacyNetworkClient) {
            "ServiceLocator not initialized"
        }

    internal val imeiLookupNetworkClient: NetworkClient
        get() = requireNotNull(_imeiLookupNetworkClient) {
            "ServiceLocator not initialized"
        }

    internal val imeiDeviceLookupRepository: ImeiDeviceLookupRepository
        get() = requireNotNull(_imeiDeviceLookupRepository) {
            "ServiceLocator not initialized"
        }

    /**
     * Get device repository singleton. Must call init() first.
     */
    val deviceRepository: DeviceRepository
        get() = requireNotNull(_deviceRepository) {
            "ServiceLocator not initialized"
        }

    /**
     * The lifecycle hooks use the backing field, not this getter, so they tolerate the field being
     * cleared by terminateDeviceStatusRefresh.
     */
    internal val homeDeviceStatusRefreshScheduler: DeviceStatusRefreshScheduler
        get() = requireNotNull(_homeDeviceStatusRefreshScheduler) {
            "ServiceLocator not initialized"
        }

    internal val deviceUsageStore: DeviceUsageStore
        get() = requireNotNull(_deviceUsageStore) {
            "ServiceLocator not initialized"
        }

    val lanSearchRepository: LanSearchRepository
        get() = requireNotNull(_lanSearchRepository) {
            "ServiceLocator not initialized"
        }

    val apDeviceProvisioningRepository: ApDeviceProvisioningRepository
        get() = requireNotNull(_apDeviceProvisioningRepository) {
            "ServiceLocator not initialized"
        }

    val wifiConfigRepository: WifiConfigRepository
        get() = requireNotNull(_wifiConfigRepository) {
            "ServiceLocator not initialized"
        }

    val bleWifiProvisioner: BleWifiProvisioning
        get() = requireNotNull(_bleWifiProvisioner) {
            "ServiceLocator not initialized"
        }

    val bleProvisioningSessionStore: BleProvisioningSessionStore
        get() = requireNotNull(_bleProvisioningSessionStore) {
            "ServiceLocator not initialized"
        }

    internal val sdCardSettingsRepository: SdCardSettingsRepository
        get() = requireNotNull(_sdCardSettingsRepository) {
            "ServiceLocator not initialized"
        }

    internal val irSettingsRepository: IrSettingsRepository
        get() = requireNotNull(_irSettingsRepository) {
            "ServiceLocator not initialized"
        }

    internal val alarmSettingsRepository: AlarmSettingsRepository
        get() = requireNotNull(_alarmSettingsRepository) {
            "ServiceLocator not initialized"
        }

    internal val devicePasswordRepository: DevicePasswordRepository
        get() = requireNotNull(_devicePasswordRepository) {
            "ServiceLocator not initialized"
        }

    internal val deviceMaintenanceRepository: DeviceMaintenanceRepository
        get() = requireNotNull(_deviceMaintenanceRepository) {
            "ServiceLocator not initialized"
        }

    val mediaRepository: MediaRepository
        get() = requireNotNull(_mediaRepository) {
            "ServiceLocator not initialized"
        }

    val mediaOperatePrefs: MediaOperatePrefs
        get() = requireNotNull(_mediaOperatePrefs) {
            "ServiceLocator not initialized"
        }

    val sharedDeviceSelectionStore: SharedDeviceSelectionStore
        get() = requireNotNull(_sharedDeviceSelectionStore) {
            "ServiceLocator not initialized"
        }

    val mediaPreviewSessionStore: MediaPreviewSessionStore
        get() = requireNotNull(_mediaPreviewSessionStore) {
            "ServiceLocator not initialized"
        }

    internal val viewedMediaThumbnailStore: ViewedMediaThumbnailStore
        get() = requireNotNull(_viewedMediaThumbnailStore) {
            "ServiceLocator not initialized"
        }

    internal val livePreviewSessionHandoffStore: LivePreviewSessionHandoffStore
        get() = requireNotNull(_livePreviewSessionHandoffStore) {
            "ServiceLocator not initialized"
        }

    val cloudRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_cloudRefreshInvalidationStore) {
            "ServiceLocator not initialized"
        }

    val localMediaRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_localMediaRefreshInvalidationStore) {
            "ServiceLocator not initialized"
        }

    val messageRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_messageRefreshInvalidationStore) {
            "ServiceLocator not initialized"
        }

    val sdRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_sdRefreshInvalidationStore) {
            "ServiceLocator not initialized"
        }

    internal val startupBootstrapStore: StartupBootstrapStore
        get() = requireNotNull(_startupBootstrapStore) {
            "ServiceLocator not initialized"
        }

    val messageRepository: MessageRepository
        get() = requireNotNull(_messageRepository) {
            "ServiceLocator not initialized"
        }

    val deviceFileRepository: DeviceFileRepository
        get() = requireNotNull(_deviceFileRepository) {
            "ServiceLocator not initialized"
        }

    val cloudRepository: CloudRepository
        get() = requireNotNull(_cloudRepository) {
            "ServiceLocator not initialized"
        }

    val legacyCloudDownloadRepository: LegacyCloudDownloadRepository
        get() = requireNotNull(_legacyCloudDownloadRepository) {
            "ServiceLocator not initialized"
        }

    val dialogService: DialogService
        get() = requireNotNull(_dialogService) {
            "ServiceLocator not initialized"
        }

    val dialogs: Dialogs
        get() = requireNotNull(_dialogs) {
            "ServiceLocator not initialized"
        }

    val downloadCenterRepository: DownloadCenterRepository
        get() = requireNotNull(_downloadCenterRepository) {
            "ServiceLocator not initialized"
        }

    val dialogBackDispatcher: DialogBackDispatcher
        get() = requireNotNull(_dialogBackDispatcher) {
            "ServiceLocator not initialized"
        }

    internal val consentManager: ConsentManager
        get() = requireNotNull(_consentManager) {
            "ServiceLocator not initialized"
        }

    internal val inAppReviewManager: InAppReviewManager
        get() = requireNotNull(_inAppReviewManager) {
            "ServiceLocator not initialized"
        }

    internal val reviewPromptTracker: ReviewPromptTracker
        get() = requireNotNull(_reviewPromptTracker) {
            "ServiceLocator not initialized"
        }

    internal val pushCoordinator: PushCoordinator
        get() = requireNotNull(_pushCoordinator) {
            "ServiceLocator not initialized"
        }

    /**
     * Returns null instead of throwing, for callers that may run before init or after a reset.
     */
    internal val pushCoordinatorOrNull: PushCoordinator?
        get() = _pushCoordinator

    /**
     * Null before init; this is the only way outside this object to reach the coordinator.
     */
    internal val cloudObsRegionStartupSyncCoordinatorOrNull: CloudObsRegionStartupSyncCoordinator?
        get() = _cloudObsRegionStartupSyncCoordinator

    internal val ppcsSdk: PpcsBootstrapSdk
        get() = requireNotNull(_ppcsSdk) {
            "ServiceLocator not initialized"
        }

    internal val ppcsAccessChecker: PpcsAccessChecker
        get() = requireNotNull(_ppcsAccessChecker) {
            "ServiceLocator not initialized"
        }

    /**
     * disconnectPpcsSession and the controller factories read this getter, so they throw when
     * called before init.
     */
    internal val ppcsSessionManager: PpcsSessionManager
        get() = requireNotNull(_ppcsSessionManager) {
            "ServiceLocator not initialized"
        }

    /**
     * Takes effect only when the current session manager also implements
     * PpcsWarmSessionController; otherwise, or before init, nothing happens.
     */
    internal fun releaseWarmSessions(reason: String) {
        (_ppcsSessionManager as? PpcsWarmSessionController)?.releaseWarmSessions(reason)
    }

    /**
     * The session manager is told about the foreground first, then the home scheduler is unpaused
     * and the foreground coordinator resumed. After that, region sync and push are started. Every
     * step is a safe call, so calling this before init does nothing.
     */
    internal fun onAppMovedToForeground() {
        (_ppcsSessionManager as? PpcsWarmSessionAppStateController)?.onAppMovedToForeground()
        _homeDeviceStatusRefreshScheduler?.setPaused(false)
        _foregroundDeviceStatusRefreshCoordinator?.onAppForegrounded()
        _cloudObsRegionStartupSyncCoordinator?.start()
        _pushCoordinator?.start()
    }

    /**
     * Status refresh is stopped before the session manager is told about the background, and SD
     * downloads are cancelled last. Each step is skipped if its field is null.
     */
    internal fun onAppMovedToBackground() {
        _foregroundDeviceStatusRefreshCoordinator?.onAppBackgrounded()
        _homeDeviceStatusRefreshScheduler?.pauseAndCancelPending()
        (_ppcsSessionManager as? PpcsWarmSessionAppStateController)?.onAppMovedToBackground()
        _downloadCenterRepository?.cancelSdDownloadsForAppBackground()
    }

    /**
     * Forwards home-screen visibility to the foreground coordinator; does nothing once that
     * coordinator has been cleared.
     */
    internal fun setDeviceHomeVisible(visible: Boolean) {
        _foregroundDeviceStatusRefreshCoordinator?.setHomeVisible(visible)
    }

    /**
     * Both refresh components are closed and nulled, so later foreground and background calls skip
     * them. The status store is closed, but its field stays set.
     */
    internal fun terminateDeviceStatusRefresh() {
        _foregroundDeviceStatusRefreshCoordinator?.close()
        _foregroundDeviceStatusRefreshCoordinator = null
        _homeDeviceStatusRefreshScheduler?.close()
        _homeDeviceStatusRefreshScheduler = null
        _deviceStatusStore?.close()
    }

    /**
     * A time-zone change re-runs the same region sync start that foregrounding triggers.
     */
    internal fun onSystemTimeZoneChanged() {
        _cloudObsRegionStartupSyncCoordinator?.start()
    }

    /**
     * Unlike the idle variant below, this reads the non-null getter, so it throws before init.
     */
    internal suspend fun disconnectPpcsSession(virtualDeviceId: String) {
        ppcsSessionManager.disconnect(virtualDeviceId)
    }

    /**
     * Returns false when the session manager is null or does not implement
     * PpcsIdleSessionController. Otherwise it returns whatever disconnectIfIdle reports.
     */
    internal suspend fun disconnectPpcsSessionIfIdle(virtualDeviceId: String): Boolean {
        return (_ppcsSessionManager as? PpcsIdleSessionController)?.disconnectIfIdle(virtualDeviceId) ?: false
    }

    /**
     * Returns one retained controller per trimmed device id, creating it on first request. A blank
     * or whitespace id gets a fresh controller that is never cached. For example, " cam1 " and
     * "cam1" both resolve to the cached entry for cam1.
     */
    fun livePreviewController(virtualDeviceId: String): LivePreviewController {
        val normalizedId = virtualDeviceId.trim()
        if (normalizedId.isBlank()) {
            logger.w(TAG, "previewController.create.ephemeral reason=blankDevice")
            return createLivePreviewController()
        }
        // Lookup and insertion happen under one lock. Two threads asking for the same new id
        // therefore get the same controller, not two.
        return synchronized(retainedLivePreviewControllersLock) {
            retainedLivePreviewControllers[normalizedId]?.also {
                logger.d(TAG, "previewController.reuse device=$normalizedId retained=${retainedLivePreviewControllers.size}")
            } ?: createLivePreviewController().also { controller ->
                retainedLivePreviewControllers[normalizedId] = controller
                logger.i(TAG, "previewController.create device=$normalizedId retained=${retainedLivePreviewControllers.size}")
            }
        }
    }

    /**
     * Same get-or-create rules as livePreviewController, but with its own map and lock. A blank id
     * again yields an uncached controller.
     */
    fun cloudEncryptedPlaybackController(virtualDeviceId: String): CloudEncryptedPlaybackController {
        val normalizedId = virtualDeviceId.trim()
        if (normalizedId.isBlank()) {
            logger.w(TAG, "cloudPlaybackController.create.ephemeral reason=blankDevice")
            return createCloudEncryptedPlaybackController()
        }
        return synchronized(retainedCloudEncryptedPlaybackControllersLock) {
            retainedCloudEncryptedPlaybackControllers[normalizedId]?.also {
                logger.d(
                    TAG,
                    "cloudPlaybackController.reuse device=$normalizedId retained=${retainedCloudEncryptedPlaybackControllers.size}",
                )
            } ?: createCloudEncryptedPlaybackController().also { controller ->
                retainedCloudEncryptedPlaybackControllers[normalizedId] = controller
                logger.i(
                    TAG,
                    "cloudPlaybackController.create device=$normalizedId retained=${retainedCloudEncryptedPlaybackControllers.size}",
                )
            }
        }
    }

    /**
     * Takes a snapshot of the map and clears it under the lock, then stops each controller outside
     * the lock. A slow stop() cannot block lookups, and one controller that throws does not keep
     * the rest from being stopped.
     */
    internal fun releaseRetainedLivePreviewControllers(reason: String) {
        val controllers = synchronized(retainedLivePreviewControllersLock) {
            if (retainedLivePreviewControllers.isEmpty()) {
                // Returning from inside synchronized is a non-local return from the whole
                // function, so an empty map logs nothing.
                return
            }
            retainedLivePreviewControllers.toMap().also {
                retainedLivePreviewControllers.clear()
            }
        }
        // Logs through _logger with a safe call, so the release still runs when the logger field
        // is null.
        _logger?.i(TAG, "previewController.release.start reason=$reason size=${controllers.size}")
        controllers.forEach { (deviceId, controller) ->
            runCatching { controller.stop() }
                .onFailure { error ->
                    _logger?.w(TAG, "previewController.release.failed device=$deviceId reason=$reason", error)
                }
        }
        _logger?.i(TAG, "previewController.release.complete reason=$reason")
    }

    /**
     * A blank id, or an id with no retained controller, returns without logging. The entry is
     * removed under the lock, and stop runs outside it with any failure only logged.
     */
    internal fun releaseRetainedLivePreviewController(virtualDeviceId: String, reason: String) {
        val normalizedId = virtualDeviceId.trim().takeIf(String::isNotBlank) ?: return
        val controller = synchronized(retainedLivePreviewControllersLock) {
            retainedLivePreviewControllers.remove(normalizedId)
        } ?: return
        _logger?.i(TAG, "previewController.release.single device=$normalizedId reason=$reason")
        runCatching { controller.stop() }
            .onFailure { error ->
                _logger?.w(
                    TAG,
                    "previewController.release.single.failed device=$normalizedId reason=$reason",
                    error,
                )
            }
    }

    /**
     * Same snapshot, clear and stop-outside-the-lock sequence as the live-preview release, for the
     * cloud playback map.
     */
    internal fun releaseRetainedCloudEncryptedPlaybackControllers(reason: String) {
        val controllers = synchronized(retainedCloudEncryptedPlaybackControllersLock) {
            if (retainedCloudEncryptedPlaybackControllers.isEmpty()) {
                return
            }
            retainedCloudEncryptedPlaybackControllers.toMap().also {
                retainedCloudEncryptedPlaybackControllers.clear()
            }
        }
        _logger?.i(TAG, "cloudPlaybackController.release.start reason=$reason size=${controllers.size}")
        controllers.forEach { (deviceId, controller) ->
            runCatching { controller.stop() }
                .onFailure { error ->
                    _logger?.w(
                        TAG,
                        "cloudPlaybackController.release.failed device=$deviceId reason=$reason",
                        error,
                    )
                }
        }
        _logger?.i(TAG, "cloudPlaybackController.release.complete reason=$reason")
    }

    /**
     * Removes and stops only the controller for one trimmed id. Blank or unknown ids are ignored.
     */
    internal fun releaseRetainedCloudEncryptedPlaybackController(virtualDeviceId: String, reason: String) {
        val normalizedId = virtualDeviceId.trim().takeIf(String::isNotBlank) ?: return
        val controller = synchronized(retainedCloudEncryptedPlaybackControllersLock) {
            retainedCloudEncryptedPlaybackControllers.remove(normalizedId)
        } ?: return
        _logger?.i(TAG, "cloudPlaybackController.release.single device=$normalizedId reason=$reason")
        runCatching { controller.stop() }
            .onFailure { error ->
                _logger?.w(
                    TAG,
                    "cloudPlaybackController.release.single.failed device=$normalizedId reason=$reason",
                    error,
                )
            }
    }

    /**
     * Reads app, logger, ppcsSdk and ppcsSessionManager, so this throws before init. The storage
     * root is passed as a function reference on CacheRootPath, which the controller calls when it
     * needs the directory.
     */
    private fun createLivePreviewController(): LivePreviewController {
        val cacheRoot = CacheRootPath
        val isDebug = (app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return LivePreviewControllerImpl(
            context = app,
            logger = logger,
            ppcsSdk = ppcsSdk,
            ppcsSessionManager = ppcsSessionManager,
            mediaStorageRootProvider = cacheRoot::livePreviewDir,
            oemId = 1,
            isDebugBuild = isDebug,
        )
    }

    /**
     * The cloud playback directory is likewise supplied as a function reference on CacheRootPath,
     * not as a resolved path.
     */
    private fun createCloudEncryptedPlaybackController(): CloudEncryptedPlaybackController {
        val downloadDir = CacheRootPath
        val isDebug = (app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return CloudEncryptedPlaybackControllerImpl(
            context = app,
            downloadDirProvider = downloadDir::cloudPlaybackDir,
            oemId = 1,
            logger = logger,
            isDebug = isDebug,
        )
    }
    
    /**
     * Reset for testing purposes.
     */
    fun resetForTest() {
        // Retained controllers are stopped first, then the refresh components are terminated. Only
        // after that are the flag and the fields cleared.
        releaseRetainedCloudEncryptedPlaybackControllers("resetForTest")
        releaseRetainedLivePreviewControllers("resetForTest")
        terminateDeviceStatusRefresh()
        // With the flag cleared, the next init call builds a fresh graph even for the same
        // Application.
        initialized = false
        _logger = null
        _toaster = null
        _permissionRequester = null
        _networkAvailabilityMonitor = null
        _networkClient = null
        _legacyNetworkClient = null
        _imeiLookupNetworkClient = null
        _dialogBackDispatcher = null
        _deviceRepository = null
        _imeiDeviceLookupRepository = null
        _deviceStatusStore = null
        _deviceUsageStore = null
        _lanSearchRepository = null
        _apDeviceProvisioningRepository = null
        _wifiConfigRepository = null
        _bleWifiProvisioner = null
        _bleProvisioningSessionStore = null
        _sdCardSettingsRepository = null
        _irSettingsRepository = null
        _alarmSettingsRepository = null
        _devicePasswordRepository = null
        _deviceMaintenanceRepository = null
        _mediaRepository = null
        _mediaOperatePrefs = null
        _sharedDeviceSelectionStore = null
        _mediaPreviewSessionStore = null
        _viewedMediaThumbnailStore = null
        // The handoff store is emptied before its reference is dropped, so anyone still holding it
        // sees no stale entries.
        _livePreviewSessionHandoffStore?.clear()
        _livePreviewSessionHandoffStore = null
        _cloudRefreshInvalidationStore = null
        _localMediaRefreshInvalidationStore = null
        _messageRefreshInvalidationStore = null
        _sdRefreshInvalidationStore = null
        // The bootstrap store is emptied for the same reason before its field is cleared.
        _startupBootstrapStore?.clear()
        _startupBootstrapStore = null
        _messageRepository = null
        _deviceFileRepository = null
        _cloudRepository = null
        _cloudObsRegionStartupSyncCoordinator = null
        _downloadCenterStore = null
        // The notification controller is cleared before its field is dropped.
        _downloadNotificationController?.clear()
        _downloadNotificationController = null
        _downloadCenterRepository = null
        _dialogs = null
        _dialogService = null
        _ppcsSdk = null
        _ppcsAccessChecker = null
        _ppcsSessionManager = null
        _reviewPromptTracker = null
        _pushCoordinator = null
    }
    
    /**
     * Tag used for this object's log lines.
     */
    private const val TAG = "ServiceLocator"
    /**
     * Passed to the renderer config as the bottom menu text size in sp.
     */
    private const val DIALOGX_BOTTOM_MENU_TEXT_SIZE_SP = 16
    /**
     * Passed to the session manager as warmSessionsEnabled. The warm-session calls in the
     * lifecycle hooks still depend on the manager implementing the matching interfaces.
     */
    private const val ENABLE_PPCS_WARM_SESSION = true

    /**
     * Called from the restriction policy's isOnApNetwork lambda, so the result is taken fresh on
     * each policy check.
     */
    private fun isApModeWifi(application: Application): Boolean {
        return ApNetworkDetector.isApModeContext(application)
    }
}
