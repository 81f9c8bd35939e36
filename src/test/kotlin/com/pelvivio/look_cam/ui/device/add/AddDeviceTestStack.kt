/*
 * Builds the PPCS session manager, a caching device repository and a Wi-Fi config repository, all
 * wired together over simulated cameras described by a JSON string, for Robolectric tests of the
 * add-device screens. The JSON is written to a temp file, and that file's path is set in the
 * system property named by SimCameraNetwork.PROPERTY before any PPCS object is created. The
 * session manager is built first because the access checker and the Wi-Fi repository both take it.
 * View models are driven by stepping the main looper with runMainUntil. Callers must close the
 * stack so warm sessions are released, the property is cleared and the file is deleted.
 */
package com.pelvivio.look_cam.ui.device.add

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.p2p.pppp_api.sim.SimCameraNetwork
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.prefs.LegacyWifiPasswordStore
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
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.LegacyMykjStatusRestrictionPolicy
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.device.PpcsWifiConfigRepository
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The PPCS session manager, the device list and the Wi-Fi repository as ServiceLocator builds them, over [camerasJson]. */
internal class AddDeviceTestStack(camerasJson: String) : AutoCloseable {
    /**
     * A Logger that drops every message at all four levels so runs stay quiet; QrScanAddTest
     * passes it to its network client as well.
     */
    object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    val app: Application = ApplicationProvider.getApplicationContext()
    private val logger: Logger = QuietLogger
    /**
     * createTempFile gives each stack a unique file name, so stacks made in consecutive tests
     * never share a camera description; close deletes the file.
     */
    private val camerasFile = File.createTempFile("add-cameras", ".json").apply { writeText(camerasJson) }
    val sessionManager: PpcsSessionManagerImpl

    init {
        // Property initializers and init blocks run in declaration order, so the file already
        // holds the JSON here, and the property is set before either PpcsSdkImpl is constructed.
        System.setProperty(SimCameraNetwork.PROPERTY, camerasFile.path)
        val executor = PpcsCommandExecutorImpl(logger = logger)
        // Built with warmSessionsEnabled = true; close hands those sessions back through
        // releaseWarmSessions.
        sessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, PpcsSdkImpl(logger, oemId = 1)),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger = logger, commandExecutor = executor),
            logger = logger,
            connectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
                // No device id is ever blocked from connecting.
                override fun shouldBlockConnect(virtualDeviceId: String): Boolean = false
            },
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = true,
        )
    }

    /**
     * Declared after init because its initializer reads sessionManager; placed above init, it
     * would read a val that is not yet assigned, and Kotlin rejects that at compile time.
     */
    private val accessChecker = PpcsSessionAccessChecker(sessionManager, logger)
    /**
     * Devices are stored through DevicePrefsLocalDataSource under the Robolectric application, and
     * cameras are reached through a compat adapter over a second PpcsSdkImpl, gated by the same
     * access checker as the session manager.
     */
    val deviceRepository = CachingDeviceRepository(
        delegate = LocalDeviceRepository(
            localDataSource = DevicePrefsLocalDataSource(app, logger),
            sdk = PpcsSdkCompatAdapter(PpcsSdkImpl(logger, oemId = 1), accessChecker),
            accessChecker = accessChecker,
            logger = logger,
            restrictionPolicy = LegacyMykjStatusRestrictionPolicy(oemId = 1, isBleProvisioningActive = false, isOnApNetwork = { false }),
        ),
        logger = logger,
    )
    /**
     * isApModeWifi asks ApNetworkDetector about the app context on each call instead of fixing a
     * value when the stack is built.
     */
    val wifiConfigRepository = PpcsWifiConfigRepository(
        logger = logger,
        sessionManager = sessionManager,
        wifiPasswordStore = LegacyWifiPasswordStore(app),
        isApModeWifi = { ApNetworkDetector.isApModeContext(app) },
    )

    /**
     * Runs the main looper (where view models work) in steps of [stepMs] of its clock until [condition] gives a value,
     * pausing a little between steps for the work on other threads (the simulated cameras, IO).
     */
    fun <T : Any> runMainUntil(stepMs: Long = 50, timeoutMs: Long = 30_000, condition: () -> T?): T {
        // The deadline uses wall-clock time, while each pass moves the looper's own clock. With
        // stepMs = 1_000, a pass adds a second to the main clock but only about 20 ms plus the
        // work done to real time, so the main clock runs far ahead.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Moves the paused main looper's clock forward by stepMs and runs every task that
            // falls due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The condition is checked only after a step, so even a condition that is already true
            // costs one step. The first non-null value is returned.
            condition()?.let { return it }
            // check throws IllegalStateException with this message once the wall-clock deadline
            // has passed.
            check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMs}ms" }
            // Gives the simulated cameras and IO on other threads real time to post their results
            // before the next step.
            Thread.sleep(20)
        }
    }

    override fun close() {
        // The reason string "test" is passed through unchanged to releaseWarmSessions.
        sessionManager.releaseWarmSessions("test")
        System.clearProperty(SimCameraNetwork.PROPERTY)
        camerasFile.delete()
    }
}
