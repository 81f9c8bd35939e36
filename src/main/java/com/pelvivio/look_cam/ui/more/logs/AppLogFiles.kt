package com.pelvivio.look_cam.ui.more.logs

import android.content.Context
import java.io.File

/**
 * The app's log files: a log source is a folder under filesDir/logs ("xlog" is where the logger and
 * the crash handler write, one file a day plus its backups).
 */
internal object AppLogFiles {
    const val XLOG_SOURCE = "xlog"

    fun dir(context: Context, source: String): File = File(context.filesDir, "logs/$source")

    /** Newest first. */
    fun list(context: Context, source: String): List<File> =
        dir(context, source).listFiles { file -> file.isFile }.orEmpty()
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

    /** The named file, or the newest one when no name is given. */
    fun find(context: Context, source: String, fileName: String): File? =
        if (fileName.isBlank()) list(context, source).firstOrNull() else File(dir(context, source), fileName).takeIf { it.isFile }
}
