package com.pelvivio.look_cam.common.log

import android.content.Context
import com.elvishew.xlog.XLog

object LoggerFactory {

    /**
     * Sets XLog up (logcat plus the rotating files under filesDir/logs/xlog) and returns a Logger
     * that writes through it. Non-debug builds keep INFO and above only.
     */
    fun create(context: Context, isDebug: Boolean): Logger {
        XLogInitializer.init(context.applicationContext, isDebug)
        return XLogLogger
    }
}

/**
 * Hands each call to XLog under the caller's tag; the global configuration set by
 * XLogInitializer decides the level filter and the printers.
 */
private object XLogLogger : Logger {
    override fun d(tag: String, message: String, throwable: Throwable?) {
        val logger = XLog.tag(tag)
        if (throwable == null) logger.d(message) else logger.d(message, throwable)
    }

    override fun i(tag: String, message: String, throwable: Throwable?) {
        val logger = XLog.tag(tag)
        if (throwable == null) logger.i(message) else logger.i(message, throwable)
    }

    override fun w(tag: String, message: String, throwable: Throwable?) {
        val logger = XLog.tag(tag)
        if (throwable == null) logger.w(message) else logger.w(message, throwable)
    }

    override fun e(tag: String, message: String, throwable: Throwable?) {
        val logger = XLog.tag(tag)
        if (throwable == null) logger.e(message) else logger.e(message, throwable)
    }
}
