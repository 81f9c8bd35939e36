/*
 * No-argument function object bound to a view model; invoking it calls onEnter on the stored
 * receiver.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnEnterReference(
    receiver: BleConfigViewModel
) : FunctionReferenceImpl(0, receiver, BleConfigViewModel::class.java, "onEnter", "onEnter()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as BleConfigViewModel).onEnter()
    }
}
