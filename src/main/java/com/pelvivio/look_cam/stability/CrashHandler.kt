package com.pelvivio.look_cam.stability

import android.content.Context
import android.util.Log
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.pelvivio.look_cam.common.log.LookCamFileFlattener
import java.io.File

/**
 * Records an uncaught exception in the app log, then hands it on to the handler that was
 * installed before (on Android the one that shows the crash and ends the process).
 */
object CrashHandler : Thread.UncaughtExceptionHandler {
    private const val TAG = "CrashHandler"

    // The folder XLogInitializer writes to, so the crash shows in the app's log viewer.
    private const val LOG_DIR = "logs/xlog"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun install(context: Context) {
        appContext = context.applicationContext
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // A second install (App.onCreate runs again under tests) must not chain to itself.
        if (current === this) return
        previousHandler = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        runCatching { record(thread, throwable) }
        previousHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Writes the line straight to today's log file, in XLog's file naming and the app's line
     * format: XLog's file printer writes from a worker thread, which may not run before the
     * process ends.
     */
    private fun record(thread: Thread, throwable: Throwable) {
        val message = "uncaught exception in thread ${thread.name}: ${throwable.stackTraceToString()}"
        Log.e(TAG, message)
        val context = appContext ?: return
        val now = System.currentTimeMillis()
        val dir = File(context.filesDir, LOG_DIR).apply { mkdirs() }
        val file = File(dir, DateFileNameGenerator().generateFileName(LogLevel.ERROR, now))
        file.appendText("${LookCamFileFlattener().flatten(now, LogLevel.ERROR, TAG, message)}\n")
    }
}
