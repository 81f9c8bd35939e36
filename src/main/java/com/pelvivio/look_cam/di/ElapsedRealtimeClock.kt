/*
 * Lets the boot-relative clock be passed anywhere a `() -> Long` time source is expected.
 */
package com.pelvivio.look_cam.di

import android.os.SystemClock

/**
 * 自设备启动以来的单调毫秒时钟（[android.os.SystemClock.elapsedRealtime]）。
 */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
