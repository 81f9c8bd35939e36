package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.common.log.Logger

/** The view model's default logger when none is given: it drops every line. */
object NoOpSdVideoLogger : Logger {
    override fun d(tag: String, message: String, throwable: Throwable?) = Unit

    override fun i(tag: String, message: String, throwable: Throwable?) = Unit

    override fun w(tag: String, message: String, throwable: Throwable?) = Unit

    override fun e(tag: String, message: String, throwable: Throwable?) = Unit
}
