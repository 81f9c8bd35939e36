/*
 * Sets up process-wide services when the app starts and releases them when it terminates. onCreate
 * installs the crash handler, initialises MMKV and then ServiceLocator, and registers an activity
 * lifecycle tracker. That tracker forwards foreground and background changes to ServiceLocator and
 * releases retained playback controllers, live-preview controllers and warm sessions once all
 * activities are gone. The app also listens for time zone changes and acts as Coil's
 * ImageLoaderFactory. Configuration changes refresh DialogX theme resources, and memory-trim
 * levels go to the thumbnail cache.
 */
package com.pelvivio.look_cam

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.stability.CrashHandler
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache

import java.util.TimeZone

class App : Application(), ImageLoaderFactory {
    /**
     * Both registrations are kept so onTerminate can undo exactly what onCreate registered.
     */
    private var timeZoneChangeReceiver: BroadcastReceiver? = null
    private var activityCloseCleanupManager: AppActivityCloseCleanupManager? = null

    override fun onCreate() {
        super.onCreate()
        CrashHandler.install(this)
        MMKVManager.initialize(this)
        // The tracker built next takes ServiceLocator.logger, so ServiceLocator.init must run
        // before it.
        ServiceLocator.init(this)
        AppActivityCloseCleanupManager(
            logger = ServiceLocator.logger,
            onAppForeground = ServiceLocator::onAppMovedToForeground,
            onAppBackground = ServiceLocator::onAppMovedToBackground,
            onAllActivitiesClosed = {
                ServiceLocator.releaseRetainedCloudEncryptedPlaybackControllers("allActivitiesClosed")
                ServiceLocator.releaseRetainedLivePreviewControllers("allActivitiesClosed")
                ServiceLocator.releaseWarmSessions("allActivitiesClosed")
            },
        ).also { cleanupManager ->
            registerActivityLifecycleCallbacks(cleanupManager)
            activityCloseCleanupManager = cleanupManager
        }
        registerTimeZoneChangeReceiver()
    }

    override fun newImageLoader(): ImageLoader {
        // Coil asks the Application for this when it first needs its singleton loader.
        return LookCamImageLoaderFactory.create(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-run on every configuration change, including a day/night switch, because dialog
        // colours depend on the current resources.
        ServiceLocator.refreshDialogXThemeResources()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        LocalMediaThumbnailCache.trimMemory(level)
    }

    /**
     * Android only calls onTerminate in emulated processes, so this teardown does not run on real
     * devices.
     */
    @Suppress("DEPRECATION")
    override fun onTerminate() {
        timeZoneChangeReceiver?.let(::unregisterReceiver)
        timeZoneChangeReceiver = null
        // The releases that follow are the same as the all-activities-closed path, plus stopping
        // the device status refresh.
        activityCloseCleanupManager?.let(::unregisterActivityLifecycleCallbacks)
        ServiceLocator.releaseRetainedCloudEncryptedPlaybackControllers("app.terminate")
        ServiceLocator.releaseRetainedLivePreviewControllers("app.terminate")
        ServiceLocator.releaseWarmSessions("app.terminate")
        ServiceLocator.terminateDeviceStatusRefresh()
        super.onTerminate()
    }

    private fun registerTimeZoneChangeReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Drop the cached default zone so the new system zone is picked up.
                TimeZone.setDefault(null)
                // The cloud region follows the time zone for devices whose user never chose one.
                ServiceLocator.onSystemTimeZoneChanged()
            }
        }
        val filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
        // From API 33 a dynamic receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // still receives this system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
        timeZoneChangeReceiver = receiver
    }
}
