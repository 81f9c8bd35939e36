package com.pelvivio.look_cam.common.log

import com.elvishew.xlog.printer.file.backup.BackupStrategy2
import com.elvishew.xlog.printer.file.clean.CleanStrategy
import java.io.File

/**
 * A file is cleaned as soon as any of the given strategies wants it cleaned.
 */
class CompositeCleanStrategy(
    private val strategies: List<CleanStrategy>,
) : CleanStrategy {
    override fun shouldClean(file: File): Boolean = strategies.any { it.shouldClean(file) }
}

/**
 * Keeps the newest maxFileCount files of the log folder: a file is cleaned when at least
 * maxFileCount other files in its folder were modified after it.
 */
class MaxFileCountCleanStrategy(
    private val maxFileCount: Int,
) : CleanStrategy {
    override fun shouldClean(file: File): Boolean {
        val siblings = file.parentFile?.listFiles { candidate -> candidate.isFile } ?: return false
        val newer = siblings.count { it != file && it.lastModified() > file.lastModified() }
        return newer >= maxFileCount
    }
}

/**
 * Backs a log file up once it reaches maxFileSizeBytes, keeping one backup only, named like the
 * older XLog releases did ("<name>.bak"), so a second backup replaces the first.
 */
class LegacySingleBackupFileSizeStrategy(
    private val maxFileSizeBytes: Long,
) : BackupStrategy2 {
    override fun shouldBackup(file: File): Boolean = file.length() >= maxFileSizeBytes

    override fun getMaxBackupIndex(): Int = 1

    override fun getBackupFileName(fileName: String, backupIndex: Int): String = "$fileName.bak"
}
