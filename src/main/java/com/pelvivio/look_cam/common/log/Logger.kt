package com.pelvivio.look_cam.common.log

/**
 * The app's logging interface. Every call names its tag; the throwable, when given, is written
 * with its stack trace after the message.
 */
interface Logger {
    fun d(tag: String, message: String, throwable: Throwable? = null)

    fun i(tag: String, message: String, throwable: Throwable? = null)

    fun w(tag: String, message: String, throwable: Throwable? = null)

    fun e(tag: String, message: String, throwable: Throwable? = null)
}
