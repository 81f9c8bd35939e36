/*
 * Runs the session manager wired as in the app against simulated cameras. The wiring is the SDK
 * connector, command executor, work-mode resolver, command bus factory and post-login time sync.
 * SimCameraNetwork reads the cameras from a temporary JSON file named by a system property, and
 * Robolectric supplies the Context for the work-mode resolver. setUp rebuilds everything before
 * each test, and tearDown disconnects, clears the property and deletes the file. The tests cover
 * login and device info, wrong passwords through the access checker, unknown ids, timeout versus
 * not connected, and warm-session reuse and release once the app goes to background.
 */
package com.pelvivio.look_cam.ppcs.session

import androidx.test.core.app.ApplicationProvider
import com.p2p.pppp_api.sim.SimCameraNetwork
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.PpcsAccessState
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.protocol.toCommandRequest
import java.io.File
import kotlinx.coroutines.delay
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

/** The session manager as ServiceLocator builds it, against the simulated cameras of the PPCS stand-in. */
@RunWith(RobolectricTestRunner::class)
class PpcsSessionManagerTest {
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    /**
     * The camera description file, written again for every test.
     */
    private lateinit var cameras: File
    private lateinit var sdk: PpcsSdkImpl
    private lateinit var manager: PpcsSessionManagerImpl

    @Before
    fun setUp() {
        // One camera, password "secret", with lan true. getDevStream is listed in ignoredCommands,
        // and the test at 310 relies on it getting no reply. The login, info and wifi fields are
        // the values the tests read back.
        cameras = File.createTempFile("ppcs-cameras", ".json").apply {
            writeText(
                """{"cameras":[{"did":"BHCC-100001-TESTA","password":"secret","lan":true,"ignoredCommands":["getDevStream"],
                "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000},
                "info":{"firmwareVersion":"V3.0.20240101"},"wifi":{"ssid":"TestNet","signal":-50}}]}""",
            )
        }
        // Points SimCameraNetwork at the file just written.
        System.setProperty(SimCameraNetwork.PROPERTY, cameras.path)
        val logger = QuietLogger
        sdk = PpcsSdkImpl(logger, oemId = 1)
        // One executor instance is passed both to the manager and to the command bus factory.
        val ppcsCommandExecutor = PpcsCommandExecutorImpl(logger = logger)
        manager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, sdk),
            commandExecutor = ppcsCommandExecutor,
            workModeResolver = PpcsWorkModeResolverImpl(ApplicationProvider.getApplicationContext()),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger = logger, commandExecutor = ppcsCommandExecutor),
            logger = logger,
            connectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
                override fun shouldBlockConnect(virtualDeviceId: String): Boolean = false
            },
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = true,
        )
    }

    @After
    fun tearDown() {
        // Runs after every test, including those whose connect failed.
        runBlocking { manager.disconnect(DEVICE) }
        System.clearProperty(SimCameraNetwork.PROPERTY)
        cameras.delete()
    }

    @Test
    fun connectLogsInAndDeviceInfoRoundTrips() = runBlocking {
        // The app-side id "B100001TESTA" differs from the camera file's did "BHCC-100001-TESTA".
        // DefaultPpcsDeviceIdMapper bridges the two, which is why getDevInfo reports the long form
        // at 278.
        val result = manager.connect(PpcsSessionConnectRequest(DEVICE, "secret")) as PpcsSessionConnectResult.Success
        assertTrue(result.openedNew)
        assertEquals("ipc", result.loginResponse.deviceType)
        assertTrue(result.loginResponse.supportsTimeFlag)
        // The camera's lan true surfaces as PpcsWorkMode.Lan on the connect result.
        assertEquals(PpcsWorkMode.Lan, result.workMode)
        assertEquals(PpcsSessionState.LoggedIn, manager.state(DEVICE).value)

        val info = manager.getDevInfo(DEVICE) as PpcsTypedCommandResult.Success
        assertEquals("BHCC-100001-TESTA", info.value.deviceId)
        assertEquals("V3.0.20240101", info.value.firmwareVersion)
        assertEquals("TestNet", info.value.wifiSsid)
    }

    @Test
    fun wrongPasswordGivesPasswordError() = runBlocking {
        // A wrong password fails at the LoginDev stage. The manager's state flow then keeps
        // PasswordError, not just the returned result.
        val failure = manager.connect(PpcsSessionConnectRequest(DEVICE, "wrong")) as PpcsSessionConnectResult.Failure
        assertEquals(PpcsSessionState.PasswordError, failure.state)
        assertEquals(PpcsSessionFailureStage.LoginDev, failure.detail?.stage)
        assertEquals(PpcsSessionState.PasswordError, manager.state(DEVICE).value)

        // The checker maps session states to access states. PasswordError is conclusive, and a
        // following check with the right password on the same checker still reaches Ready.
        val checker = PpcsSessionAccessChecker(manager, QuietLogger)
        val refused = checker.checkAccess(DEVICE, "wrong")
        assertEquals(PpcsAccessState.PasswordError, refused.state)
        assertTrue(refused.isConclusive)
        assertEquals(PpcsAccessState.Ready, checker.checkAccess(DEVICE, "secret").state)
    }

    @Test
    fun unknownIdGivesInvalidId() = runBlocking {
        // No real form of the id (unknown prefix), and a well-formed id no camera answers to.
        for (id in listOf("Z100001TESTA", "B999999NOONE")) {
            // Both ids fail as InvalidId: one has an unknown prefix, the other is well formed but
            // matches no camera. Both failures are marked conclusive.
            val failure = manager.connect(PpcsSessionConnectRequest(id, "secret")) as PpcsSessionConnectResult.Failure
            assertEquals(PpcsSessionState.InvalidId, failure.state)
            assertEquals(true, failure.detail?.conclusive)
        }
    }

    @Test
    fun unansweredCommandTimesOutAndNoSessionIsNotConnected() = runBlocking {
        manager.connect(PpcsSessionConnectRequest(DEVICE, "secret"))
        // getDevStream is ignored by the simulated camera, so the 300 ms timeout elapses and the
        // result is Timeout, not an error.
        val request = PpcsGetDevStreamRequest().toCommandRequest(DEVICE, timezoneHours = 0, timeoutMs = 300)
        assertEquals(PpcsCommandResult.Timeout, manager.sendCommand(request))

        manager.disconnect(DEVICE)
        // After disconnect the same request returns NotConnected.
        assertEquals(PpcsCommandResult.NotConnected, manager.sendCommand(request))
    }

    @Test
    fun warmSessionIsReusedThenReleasedInBackground() = runBlocking {
        // acquireSession hands out a lease; the first one opens a new session, so reused is false.
        val first = (manager.acquireSession(PpcsSessionConnectRequest(DEVICE, "secret"), PpcsSessionPurpose.Preview)
            as PpcsSessionAcquireResult.Success).lease
        assertFalse(first.reused)
        // Closing the lease leaves the session logged in, because warm sessions are enabled.
        first.close()
        assertEquals(PpcsSessionState.LoggedIn, manager.state(DEVICE).value)

        val second = (manager.acquireSession(PpcsSessionConnectRequest(DEVICE, "secret"), PpcsSessionPurpose.Preview)
            as PpcsSessionAcquireResult.Success).lease
        // The second acquire reuses the warm session, so both leases report the same sessionId.
        assertTrue(second.reused)
        assertEquals(first.sessionId, second.sessionId)
        second.close()

        // A 200 ms retention followed by moving to background lets the session be released. The
        // loop polls every 50 ms for up to 5 s until the state reaches Idle.
        manager.retainWarmSession(DEVICE, ttlMs = 200L)
        manager.onAppMovedToBackground()
        withTimeout(5_000L) {
            while (manager.state(DEVICE).value != PpcsSessionState.Idle) delay(50L)
        }
        // Once the session is released, the SDK returns null from checkMode for the old session
        // id.
        assertNull(sdk.checkMode(second.sessionId))
    }

    private companion object {
        /**
         * The app-side id form, mapped to the did written in setUp.
         */
        const val DEVICE = "B100001TESTA"
    }
}
