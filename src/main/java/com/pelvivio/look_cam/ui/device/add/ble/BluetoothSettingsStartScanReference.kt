/*
 * No-argument function object bound to a view model; invoking it casts the stored receiver back
 * and starts a BLE scan.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BluetoothSettingsStartScanReference(
    receiver: BleConfigViewModel
) : FunctionReferenceImpl(0, receiver, BleConfigViewModel::class.java, "startScan", "startScan()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as BleConfigViewModel).startScan()
    }
}
