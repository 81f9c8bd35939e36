/*
 * Formats each log record for the file output as one pipe-separated line holding the timestamp to
 * the millisecond, the short level name, the tag and then the message.
 */
package com.pelvivio.look_cam.common.log

import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.flattener.Flattener2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LookCamFileFlattener : Flattener2 {
    override fun flatten(timeMillis: Long, level: Int, tag: String, message: String): CharSequence {
        // A new formatter is made on each call, so the mutable state inside SimpleDateFormat is
        // never shared between logging threads.
        val timestamp = SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(Date(timeMillis))
        val logLevel = LogLevel.getShortLevelName(level)
        return "$timestamp|$logLevel|$tag|$message"
    }

    private companion object {
        private const val TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss SSS"
    }
}
