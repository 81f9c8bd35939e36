/*
 * Key function that ignores its argument and always returns null.
 */
package com.pelvivio.look_cam.ui.device

object DeviceListDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
