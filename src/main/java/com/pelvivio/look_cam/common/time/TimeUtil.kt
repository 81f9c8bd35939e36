package com.pelvivio.look_cam.common.time

import java.util.TimeZone

object TimeUtil {

    /**
     * The default zone's current offset from UTC in seconds, daylight saving included
     * (for example 32400 for UTC+9).
     */
    fun currentTimezoneOffsetSeconds(): Int =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000

    /** The same offset in whole hours, as the camera protocol takes it. */
    fun currentTimezoneOffsetHours(): Int = currentTimezoneOffsetSeconds() / 3600
}

fun utcTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")
