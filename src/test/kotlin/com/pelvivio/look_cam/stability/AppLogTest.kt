/*
 * Checks what ends up in the log files under `filesDir/logs/xlog`, which are read back by
 * concatenating every file. The first test sends one line through a logger from `LoggerFactory`
 * and polls, because XLog writes on its own thread. The second installs `CrashHandler` on top of a
 * recording default handler. It then throws from a worker thread and checks both that the
 * exception reaches the earlier handler and that the crash is in the logs.
 */
package com.pelvivio.look_cam.stability

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.LoggerFactory
import java.io.File
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The log files the More tab's log viewer reads: app log lines and crashes. */
@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val logDir = File(context.filesDir, "logs/xlog")

    /**
     * `listFiles` returns null when the folder does not exist yet; `orEmpty` turns that into an
     * empty text instead of a crash.
     */
    private fun logText(): String = logDir.listFiles().orEmpty().joinToString("\n") { it.readText() }

    @Test
    fun loggerLinesGoToTheLogFiles() {
        LoggerFactory.create(context, isDebug = false).i("Startup", "oem=1 flavor=LookCam")
        // XLog's file printer writes from its own thread.
        val deadline = System.currentTimeMillis() + 5_000
        // The expected line format is level, tag and message separated by `|`.
        while (!logText().contains("|I|Startup|oem=1 flavor=LookCam") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertTrue(logText(), logText().contains("|I|Startup|oem=1 flavor=LookCam"))
    }

    @Test
    fun anUncaughtExceptionIsLoggedThenHandedOn() {
        // Saved so the JVM-wide handler can be restored in `finally`, even if an assertion fails.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Installed before `CrashHandler.install`, so it is the default handler the crash handler
        // finds and hands exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn = throwable }
        try {
            CrashHandler.install(context)
            val crash = IllegalStateException("device list broke")
            // `join` waits until the thread has died and its uncaught exception handler has run,
            // so `handedOn` is set before the assertions read it.
            Thread({ throw crash }, "worker-7").apply { start(); join() }

            assertSame(crash, handedOn)
            // Read once with no polling, unlike the first test, so the crash lines must already be
            // in the files when the handler returns.
            val text = logText()
            assertTrue(text, text.contains("|E|CrashHandler|uncaught exception in thread worker-7"))
            assertTrue(text, text.contains("IllegalStateException: device list broke"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
