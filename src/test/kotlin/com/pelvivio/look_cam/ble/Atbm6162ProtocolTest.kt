/*
 * Unit-tests Atbm6162Protocol's pure functions without any Bluetooth. plan turns credentials into
 * write steps that end in a wait, and decode maps a notification's bytes to a ProvisioningSignal.
 * validate checks credential lengths in UTF-8 bytes, and decodeIdentity recovers a serial from the
 * XOR-masked characteristic. One test checks that WifiProvisioningProtocols.resolve picks this
 * protocol from an advertisement's name, service UUID or maker data.
 */
package com.pelvivio.look_cam.ble

import com.pelvivio.look_cam.ble.provisioning.Atbm6162Status
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.ProvisioningSignal
import com.pelvivio.look_cam.ble.provisioning.ProvisioningStep
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningInput
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningProtocols
import com.pelvivio.look_cam.ble.provisioning.atbm6162.Atbm6162Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ATBM6162 BLE provisioning protocol: recognising a camera, framing the credentials, reading its answers. */
class Atbm6162ProtocolTest {

    @Test
    fun credentialsAreFramedAsLengthThenChunksThenAWait() {
        // "café12" is 7 UTF-8 bytes; chunks of at most 4 bytes.
        val steps = Atbm6162Protocol.plan(WifiProvisioningInput(ssid = "home", password = "café12"), maxChunkSize = 4)

        val writes = steps.filterIsInstance<ProvisioningStep.Write>()
        // The writes go in this order: ssid header, ssid bytes, pwd header, then the password
        // chunks. The headers carry byte counts, so "café12" gives "pwd 7" rather than 6.
        assertEquals(listOf("ssid 4", "home", "pwd 7"), writes.take(3).map { it.data.decodeToString() })
        assertEquals("café12", (writes[3].data + writes[4].data).decodeToString())
        // With maxChunkSize 4, the 7 password bytes split as 4 then 3, while the 4-byte ssid fits
        // in one write.
        assertEquals(listOf(4, 3), writes.drop(3).map { it.data.size })
        // Only the password chunks are marked sensitive; the headers and the ssid are not.
        assertEquals(listOf(false, false, false, true, true), writes.map { it.sensitive })
        assertTrue(writes.all { it.pacingMs == 50L })
        assertEquals(900_000L, (steps.last() as ProvisioningStep.AwaitSignal).timeoutMs)
        // Five writes plus the final AwaitSignal make six steps.
        assertEquals(6, steps.size)
    }

    @Test
    fun answersAreStatusBytesOrShortWords() {
        fun decode(vararg bytes: Int) = Atbm6162Protocol.decode(ByteArray(bytes.size) { bytes[it].toByte() })

        // A single byte is a status code: 0x00 and 0xFF both mean connected, and 0xFE means in
        // progress. Others, such as 0xF5 and 0xF0, are a rejection that carries an Atbm6162Status.
        assertSame(ProvisioningSignal.Connected, decode(0x00))
        assertSame(ProvisioningSignal.Connected, decode(0xFF))
        assertSame(ProvisioningSignal.InProgress, decode(0xFE))
        assertEquals(Atbm6162Status.PasswordError, (decode(0xF5) as ProvisioningSignal.Rejected).status)
        assertEquals(Atbm6162Status.Busy, (decode(0xF0) as ProvisioningSignal.Rejected).status)
        assertSame(ProvisioningSignal.Connected, Atbm6162Protocol.decode("OK".toByteArray()))
        assertSame(ProvisioningSignal.InProgress, Atbm6162Protocol.decode("wt".toByteArray()))
        // The word "no" is a rejection with no status, unlike a rejection from a status byte.
        assertNull((Atbm6162Protocol.decode("no".toByteArray()) as ProvisioningSignal.Rejected).status)
        // Unlisted bytes, words of another length and an empty answer all decode as Unknown.
        assertTrue(decode(0x12) is ProvisioningSignal.Unknown)
        assertTrue(Atbm6162Protocol.decode("okay!".toByteArray()) is ProvisioningSignal.Unknown)
        assertTrue(decode() is ProvisioningSignal.Unknown)
    }

    @Test
    fun credentialLimitsCountUtf8Bytes() {
        fun validate(ssid: String, password: String) = Atbm6162Protocol.validate(WifiProvisioningInput(ssid, password))

        assertEquals(BleProvisioningFailure.SsidEmpty, validate("", "secret-pass"))
        // Each "é" is two UTF-8 bytes, so 16 of them plus "x" make 33 bytes from a 17-character
        // string, and the failure reports the byte count.
        assertEquals(BleProvisioningFailure.SsidTooLong(33), validate("é".repeat(16) + "x", "secret-pass"))
        assertEquals(BleProvisioningFailure.PasswordLengthInvalid(4), validate("home", "abcd"))
        assertEquals(BleProvisioningFailure.PasswordLengthInvalid(65), validate("home", "p".repeat(65)))
        // Passwords of 4 and 65 bytes fail, while a 5-byte password with a 32-byte SSID passes.
        assertNull(validate("é".repeat(16), "abcde"))
    }

    @Test
    fun aCameraIsRecognisedByServiceNameOrMakerDataAndItsSerialDecoded() {
        fun ad(name: String? = null, services: List<String> = emptyList(), maker: Int? = null, data: ByteArray? = null) =
            BleAdvertisementSnapshot(name, services, maker, data)

        assertSame(Atbm6162Protocol, WifiProvisioningProtocols.resolve(ad(name = "TK-0042")))
        assertSame(Atbm6162Protocol, WifiProvisioningProtocols.resolve(ad(services = listOf("0000BBB1-0000-1000-8000-00805F9B34FB"))))
        assertSame(Atbm6162Protocol, WifiProvisioningProtocols.resolve(ad(maker = 0xABAB, data = byteArrayOf(0xA0.toByte(), 1))))
        // Maker 0xABAB alone does not match: with data [0xA0, 1] it resolves, but with [1] it does
        // not, and the name "altobeam" matches no rule either.
        assertNull(WifiProvisioningProtocols.resolve(ad(name = "altobeam", maker = 0xABAB, data = byteArrayOf(1))))

        // The serial characteristic is the id XOR 0x5A, sent as raw bytes or as their hex text.
        val raw = "BHCC-123456-ABCDE".toByteArray().map { (it.toInt() xor 0x5A).toByte() }.toByteArray()
        assertEquals("BHCC-123456-ABCDE", Atbm6162Protocol.decodeIdentity(raw))
        assertEquals("BHCC-123456-ABCDE", Atbm6162Protocol.decodeIdentity(raw.toHex().toByteArray()))
        // Text that is a masked serial in neither form decodes to null.
        assertNull(Atbm6162Protocol.decodeIdentity("ABC".toByteArray()))
    }
}
