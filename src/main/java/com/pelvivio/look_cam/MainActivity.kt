package com.pelvivio.look_cam

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.king.zxing.util.CodeUtils
import com.pelvivio.look_cam.ads.AboutPromoAdBinder
import com.pelvivio.look_cam.ads.ActivityFeedAdManager
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.CloudBuyRoute
import com.pelvivio.look_cam.navigation.CloudDeleteRoute
import com.pelvivio.look_cam.navigation.CloudFilesRoute
import com.pelvivio.look_cam.navigation.CloudHistoryRoute
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.CloudStorageRoute
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.DownloadCenterRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationHost
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.navigation.NavArgs
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's only activity. It hosts the Compose navigation host, carries out the UiEvents the
 * screens emit, owns back at the bottom of the stacks, keeps the navigation state across
 * recreation, applies each route's orientation policy, shares camera QR codes, hands a push
 * notification's camera to the Message tab, and owns the feed ads of the Device and More tabs.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var navigator: LookCamNavigator

    /** Made on first use: only the Device and More tabs show ads. */
    private var feedAdManager: ActivityFeedAdManager? = null

    /** Tabs whose screens asked to hide the bottom bar; the bar follows the selected tab's request. */
    private val bottomBarHiddenBy = mutableSetOf<UiEvent.TopLevelTabOwner>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screens draw under the system bars and pad themselves; the host adds the navigation-bar
        // inset under the bottom bar.
        enableEdgeToEdge()
        // The holder survives configuration changes, so the route view models do too; a Bundle
        // restores the screens and handles after the process was killed.
        navigator = ViewModelProvider(this)[NavigatorHolder::class.java]
            .navigator(savedInstanceState?.getBundle(KEY_NAVIGATION_STATE))
        // Registered before any Compose handler, so it runs only when no screen and no NavDisplay
        // takes back: at the root of a tab.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (consumeDialogBackIfNeeded()) return
                    if (!navigator.goBack()) {
                        finish()
                    }
                }
            },
        )
        if (savedInstanceState == null) {
            openMessagePush(intent)
        }
        setContent {
            LookCamComposeTheme {
                LookCamNavigationHost(
                    navigator = navigator,
                    onDestinationChanged = ::onDestinationChanged,
                    onUiEvent = ::onUiEvent,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The push is handled here and nothing reads the activity's intent later, so it keeps the one that
        // started it (the test host tracks the activity by that intent).
        openMessagePush(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(KEY_NAVIGATION_STATE, navigator.saveHandlesState())
    }

    override fun onDestroy() {
        feedAdManager?.onDestroy()
        feedAdManager = null
        super.onDestroy()
    }

    fun requireLookCamNavigator(): LookCamNavigator = navigator

    fun morePromoAdBinder(): AboutPromoAdBinder = requireFeedAdManager().morePromoAdBinder()

    fun deviceHomeFeedAdBinder(): DeviceFeedAdBinder = requireFeedAdManager().deviceHomeFeedAdBinder()

    /**
     * Every screen is portrait except the players, whose own controllers turn the screen for full
     * screen; a player that leaves calls this so the screen under it gets its policy back.
     */
    fun syncOrientationPolicyWithCurrentRoute() {
        val route = navigator.currentRoute
        if (route is LiveViewRoute || route is DeviceFilePlaybackRoute || route is CloudVideoPlayerRoute) {
            return
        }
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** The outcome of [shareDeviceQrCode]; errorMessage is set when nothing could be shared. */
    data class DeviceQrShareResult(val errorMessage: UiText? = null)

    /**
     * Draws the camera's QR code with its name and id under it into a PNG in the cache and offers it
     * to the share sheet.
     */
    suspend fun shareDeviceQrCode(
        context: Context,
        displayName: String,
        deviceId: String,
        idLabel: String,
    ): DeviceQrShareResult {
        val file = withContext(Dispatchers.IO) {
            runCatching {
                val card = drawQrCard(
                    qrCode = checkNotNull(CodeUtils.createQRCode(deviceId, QR_SHARE_SIZE_PX)) { "no QR code" },
                    title = displayName,
                    subtitle = "$idLabel $deviceId".trim(),
                )
                File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
                    .resolve("device_qr_${deviceId.filter(Char::isLetterOrDigit)}.png")
                    .also { target -> target.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            }.onFailure { error ->
                ServiceLocator.logger.w(tag = TAG, message = "device QR not written: ${error.message}", throwable = error)
            }.getOrNull()
        } ?: return DeviceQrShareResult(UiText.Resource(R.string.device_qr_share_failed))
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return if (startOutside(Intent.createChooser(send, displayName))) {
            DeviceQrShareResult()
        } else {
            DeviceQrShareResult(UiText.Resource(R.string.device_qr_share_failed))
        }
    }

    private fun onDestinationChanged(route: LookCamRoute, selectedTab: LookCamTopLevelTab) {
        ServiceLocator.setDeviceHomeVisible(route is DeviceHomeRoute)
        navigator.state.isBottomBarVisible = selectedTab.owner() !in bottomBarHiddenBy
        syncOrientationPolicyWithCurrentRoute()
    }

    private fun onUiEvent(event: UiEvent) {
        when (event) {
            is UiEvent.Toast -> ServiceLocator.toaster.show(event.message.asString(this))
            is UiEvent.HideBottomBar -> setBottomBarHidden(event.ownerTab, hidden = true)
            is UiEvent.ShowBottomBar -> setBottomBarHidden(event.ownerTab, hidden = false)
            // The host's bar has no slot for a tab action; the one caller only clears its action.
            is UiEvent.RequestSetBottomBarAction -> Unit
            // This activity shows no download progress of its own, so there is none to hide.
            is UiEvent.HideDownloadProgress -> Unit
            is UiEvent.OpenDownloadCenter -> navigator.navigate(DownloadCenterRoute(topLevelTab = event.ownerTab.tab()))
            is UiEvent.OpenFile -> openFile(event.path, event.mimeType)
            is UiEvent.OpenBrowser -> startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)))
            is UiEvent.OpenDeviceFilePlayback -> navigator.navigate(
                DeviceFilePlaybackRoute(
                    topLevelTab = event.tabOwner.tab(),
                    deviceId = event.deviceId,
                    remotePath = event.remotePath,
                    fileName = event.fileName,
                    viewedThumbnailKey = event.viewedThumbnailKey,
                ),
            )
            is UiEvent.OpenDeviceDetail -> navigator.navigate(DeviceDetailRoute(deviceId = event.deviceId))
            is UiEvent.OpenDeviceSettings -> navigator.navigate(DeviceSettingsRoute(deviceId = event.deviceId))
            is UiEvent.OpenCloudStorage -> navigator.navigate(
                CloudStorageRoute(
                    topLevelTab = navigator.currentTopLevelTab,
                    deviceId = event.deviceId,
                    cloudEntry = event.entrySource,
                ),
            )
            is UiEvent.OpenCloudBuy -> navigator.navigate(CloudBuyRoute(event.tabOwner.tab(), event.deviceId))
            is UiEvent.OpenCloudHistory -> navigator.navigate(CloudHistoryRoute(event.tabOwner.tab(), event.deviceId))
            is UiEvent.OpenCloudPlayback -> navigator.navigate(CloudPlaybackRoute(event.tabOwner.tab(), event.deviceId))
            is UiEvent.OpenCloudDelete -> navigator.navigate(CloudDeleteRoute(event.tabOwner.tab(), event.deviceId))
            is UiEvent.OpenCloudFiles -> navigator.navigate(
                CloudFilesRoute(
                    deviceId = event.deviceId,
                    deviceDisplayName = event.deviceDisplayName,
                    localMode = event.localMode,
                    topLevelTab = event.tabOwner.tab(),
                ),
            )
            is UiEvent.OpenCloudVideoPlayer -> navigator.navigate(
                CloudVideoPlayerRoute(
                    topLevelTab = event.tabOwner.tab(), deviceId = event.deviceId, deviceDisplayName = event.deviceDisplayName,
                    titleText = event.titleText, url = event.url, urlList = event.urlList, localPath = event.localPath,
                    playlistItemDurationsMs = event.playlistItemDurationsMs, viewedThumbnailKey = event.viewedThumbnailKey,
                ),
            )
            UiEvent.OpenAddDeviceMenu -> navigator.navigate(AddDeviceMenuRoute)
            is UiEvent.RequestInAppReview -> ServiceLocator.inAppReviewManager.requestReview(this, event.packageName)
        }
    }

    private fun setBottomBarHidden(owner: UiEvent.TopLevelTabOwner, hidden: Boolean) {
        if (hidden) bottomBarHiddenBy += owner else bottomBarHiddenBy -= owner
        navigator.state.isBottomBarVisible = navigator.currentTopLevelTab.owner() !in bottomBarHiddenBy
    }

    /** A content URI is handed on as it is; a file path is shared through the app's FileProvider. */
    private fun openFile(path: String, mimeType: String) {
        val uri = if (path.startsWith("content://")) {
            Uri.parse(path)
        } else {
            runCatching { FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, File(path)) }
                .onFailure { error ->
                    ServiceLocator.logger.w(tag = TAG, message = "file not shareable: $path", throwable = error)
                }
                .getOrNull()
        }
        if (uri == null) {
            ServiceLocator.toaster.show(getString(R.string.main_no_app_to_open))
            return
        }
        startOutside(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /** Starts another app's activity; tells the user when no app takes the intent. */
    private fun startOutside(intent: Intent): Boolean = try {
        startActivity(intent)
        true
    } catch (error: ActivityNotFoundException) {
        ServiceLocator.logger.w(tag = TAG, message = "no activity for ${intent.action}", throwable = error)
        ServiceLocator.toaster.show(getString(R.string.main_no_app_to_open))
        false
    }

    /**
     * A push notification opens the Message tab at its root and asks it, through the tab's graph
     * handle, to show the pushed camera; a new token makes the tab handle the same camera twice.
     */
    private fun openMessagePush(intent: Intent?) {
        if (intent?.hasExtra(NavArgs.MESSAGE_PUSH_DEVICE_ID) != true) return
        val deviceId = intent.getStringExtra(NavArgs.MESSAGE_PUSH_DEVICE_ID).orEmpty()
        navigator.selectTopLevel(LookCamTopLevelTab.Message, replaceExisting = true)
        val graphHandle = navigator.graphHandle(LookCamTopLevelTab.Message)
        graphHandle[NavArgs.MESSAGE_PUSH_DEVICE_ID] = deviceId
        graphHandle[NavArgs.MESSAGE_PUSH_REFRESH_TOKEN] = SystemClock.elapsedRealtime()
    }

    private fun requireFeedAdManager(): ActivityFeedAdManager =
        feedAdManager ?: ActivityFeedAdManager(
            activity = this,
            logger = ServiceLocator.logger,
            consentManager = ServiceLocator.consentManager,
            oemId = 1,
        ).also { feedAdManager = it }

    private fun drawQrCard(qrCode: Bitmap, title: String, subtitle: String): Bitmap {
        val textSize = qrCode.width / 14f
        val card = Bitmap.createBitmap(qrCode.width, qrCode.height + (textSize * 4).toInt(), Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            this.textSize = textSize
            textAlign = Paint.Align.CENTER
        }
        Canvas(card).apply {
            drawColor(Color.WHITE)
            drawBitmap(qrCode, 0f, 0f, null)
            drawText(title, card.width / 2f, qrCode.height + textSize * 1.5f, paint)
            drawText(subtitle, card.width / 2f, qrCode.height + textSize * 3f, paint)
        }
        return card
    }

    /**
     * Keeps the navigator across configuration changes. The route view models live in its state,
     * so they are cleared once the activity is finished for good.
     */
    class NavigatorHolder : ViewModel() {
        private var navigator: LookCamNavigator? = null

        fun navigator(savedState: Bundle?): LookCamNavigator =
            navigator ?: LookCamNavigator(LookCamNavigationState(savedState)).also { navigator = it }

        override fun onCleared() {
            navigator?.state?.clearViewModelStores()
        }
    }

    private companion object {
        const val TAG = "MainActivity"
        const val KEY_NAVIGATION_STATE = "lookCamNavigationState"
        const val FILE_PROVIDER_AUTHORITY = "com.pelvivio.look_cam.fileprovider"
        const val SHARE_DIR = "share"
        const val QR_SHARE_SIZE_PX = 600

        fun UiEvent.TopLevelTabOwner.tab(): LookCamTopLevelTab = when (this) {
            UiEvent.TopLevelTabOwner.DEVICE -> LookCamTopLevelTab.Device
            UiEvent.TopLevelTabOwner.PHOTOS -> LookCamTopLevelTab.Photos
            UiEvent.TopLevelTabOwner.VIDEOS -> LookCamTopLevelTab.Videos
            UiEvent.TopLevelTabOwner.MESSAGE -> LookCamTopLevelTab.Message
            UiEvent.TopLevelTabOwner.MORE -> LookCamTopLevelTab.More
        }

        fun LookCamTopLevelTab.owner(): UiEvent.TopLevelTabOwner =
            UiEvent.TopLevelTabOwner.entries.first { it.tab() == this }
    }
}
