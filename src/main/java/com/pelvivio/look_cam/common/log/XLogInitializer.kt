/*
 * Sets up XLog with two printers, one to Logcat and one to files under the app's private files
 * directory. The file printer names its files by date and writes each line through
 * LookCamFileFlattener. It hands a size limit to the backup strategy and prunes old files by both
 * age and count. The debug flag lowers the minimum level from INFO to DEBUG and adds a Logcat note
 * of the file settings.
 */
package com.pelvivio.look_cam.common.log

import android.content.Context
import android.util.Log
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import java.io.File
import java.util.concurrent.TimeUnit

object XLogInitializer {

    private const val TAG = "XLogInitializer"
    private const val DEFAULT_LOG_DIR = "logs/xlog"
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes per file.
     */
    private const val DEFAULT_MAX_FILE_SIZE_BYTES = 2L * 1024L * 1024L
    private const val DEFAULT_MAX_FILE_COUNT = 20
    private const val DEFAULT_KEEP_DAYS = 7L

    fun init(context: Context, isDebug: Boolean) {
        // Creates the directory and any missing parents before its path is given to the file
        // printer.
        val logDir = File(context.filesDir, DEFAULT_LOG_DIR).apply { mkdirs() }

        val configuration = LogConfiguration.Builder()
            .logLevel(if (isDebug) LogLevel.DEBUG else LogLevel.INFO)
            .tag("look-cam")
            .build()

        val filePrinter = createFilePrinter(
            logDir = logDir,
            maxFileSizeBytes = DEFAULT_MAX_FILE_SIZE_BYTES,
            maxFileCount = DEFAULT_MAX_FILE_COUNT,
            keepDays = DEFAULT_KEEP_DAYS
        )
        // Uses android.util.Log directly, because XLog.init has not run yet at this point.
        if (isDebug) {
            Log.i(
                TAG,
                "XLog file logging enabled. dir=${logDir.absolutePath}, " +
                    "maxFileSize=${DEFAULT_MAX_FILE_SIZE_BYTES}B, maxFiles=$DEFAULT_MAX_FILE_COUNT, " +
                    "keepDays=$DEFAULT_KEEP_DAYS"
            )
        }

        XLog.init(
            configuration,
            AndroidPrinter(),
            filePrinter
        )
    }

    private fun createFilePrinter(
        logDir: File,
        maxFileSizeBytes: Long,
        maxFileCount: Int,
        keepDays: Long
    ): FilePrinter {
        val cleanStrategy = CompositeCleanStrategy(
            listOf(
                FileLastModifiedCleanStrategy(TimeUnit.DAYS.toMillis(keepDays)),
                MaxFileCountCleanStrategy(maxFileCount)
            )
        )
        return FilePrinter.Builder(logDir.absolutePath)
            .fileNameGenerator(DateFileNameGenerator())
            .flattener(LookCamFileFlattener())
            .backupStrategy(LegacySingleBackupFileSizeStrategy(maxFileSizeBytes))
            .cleanStrategy(cleanStrategy)
            .build()
    }
}
