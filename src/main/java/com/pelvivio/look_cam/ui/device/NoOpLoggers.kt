package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.log.Logger

/** The device view model's logger when none is given: drops every line. */
object NoOpDeviceViewModelLogger : Logger {
    override fun d(tag: String, message: String, throwable: Throwable?) = Unit
    override fun i(tag: String, message: String, throwable: Throwable?) = Unit
    override fun w(tag: String, message: String, throwable: Throwable?) = Unit
    override fun e(tag: String, message: String, throwable: Throwable?) = Unit
}

/** The access validator's logger when none is given: drops every line. */
object NoOpDeviceAccessValidatorLogger : Logger {
    override fun d(tag: String, message: String, throwable: Throwable?) = Unit
    override fun i(tag: String, message: String, throwable: Throwable?) = Unit
    override fun w(tag: String, message: String, throwable: Throwable?) = Unit
    override fun e(tag: String, message: String, throwable: Throwable?) = Unit
}
