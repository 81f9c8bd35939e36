/*
 * Formats bytes as contiguous uppercase hex, two digits per byte.
 */
package com.pelvivio.look_cam.ble

fun ByteArray.toHex(): String = joinToString("") { b -> "%02X".format((b.toInt() and 0xFF)) }
