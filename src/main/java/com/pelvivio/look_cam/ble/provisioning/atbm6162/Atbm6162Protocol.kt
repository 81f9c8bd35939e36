package com.pelvivio.look_cam.ble.provisioning.atbm6162

import com.pelvivio.look_cam.ble.BleAdvertisementSnapshot
import com.pelvivio.look_cam.ble.provisioning.Atbm6162Status
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.ProvisioningAdvertisementCheck
import com.pelvivio.look_cam.ble.provisioning.ProvisioningDiagnosticRead
import com.pelvivio.look_cam.ble.provisioning.ProvisioningManufacturerFilter
import com.pelvivio.look_cam.ble.provisioning.ProvisioningSignal
import com.pelvivio.look_cam.ble.provisioning.ProvisioningStep
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningInput
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningProtocol
import com.pelvivio.look_cam.ble.toHex
import kotlin.math.min

/**
 * AltoBeam ATBM6162 provisioning protocol — the [WifiProvisioningProtocol] value for this vendor.
 *
 * It covers how a device is recognised in a scan, how a credential is framed into bytes and how
 * a result signal is read back.
 */
object Atbm6162Protocol : WifiProvisioningProtocol {

    /** ASCII result words are at most 4 bytes long. */
    private const val ASCII_RESULT_MAX_BYTES = 4

    /** Shown when an advertisement field is absent. */
    private const val EMPTY_VALUE = "<无>"

    private const val PASSWORD_KEYWORD = "pwd"
    private const val SSID_KEYWORD = "ssid"

    override val id: String = "atbm6162"

    override val serviceUuid: String = Atbm6162Profile.SERVICE_USER_DATA
    override val writeCharacteristicUuid: String = Atbm6162Profile.CHARACTERISTIC_SMART_DATA
    override val notifyCharacteristicUuid: String = Atbm6162Profile.CHARACTERISTIC_SMART_NOTIFY

    override val advertisedServiceUuids: List<String> = Atbm6162Profile.ADVERTISED_SERVICE_UUIDS

    override val advertisedDeviceNames: List<String> = listOf(Atbm6162Profile.DEVICE_NAME)

    override val advertisedManufacturerFilters: List<ProvisioningManufacturerFilter> = listOf(
        ProvisioningManufacturerFilter(
            companyId = Atbm6162Profile.MANUFACTURER_ID,
            dataPrefix = Atbm6162Profile.MANUFACTURER_DATA_PREFIX,
        ),
    )

    override val preferredMtu: Int = Atbm6162Profile.PREFERRED_MTU
    override val maxChunkSize: Int = Atbm6162Profile.MAX_CHUNK_SIZE

    override val diagnosticReads: List<ProvisioningDiagnosticRead> = listOf(
        ProvisioningDiagnosticRead(
            Atbm6162Profile.SERVICE_DEVICE_INFO,
            Atbm6162Profile.CHARACTERISTIC_MANUFACTURER_NAME,
            "manufacturerName",
        ),
        ProvisioningDiagnosticRead(
            Atbm6162Profile.SERVICE_DEVICE_INFO,
            Atbm6162Profile.CHARACTERISTIC_FIRMWARE_REVISION,
            "firmwareRevision",
        ),
        ProvisioningDiagnosticRead(
            Atbm6162Profile.SERVICE_DEVICE_INFO,
            Atbm6162Profile.CHARACTERISTIC_SOFTWARE_REVISION,
            "softwareRevision",
        ),
    )

    override val identityRead: ProvisioningDiagnosticRead = ProvisioningDiagnosticRead(
        Atbm6162Profile.SERVICE_DEVICE_INFO,
        Atbm6162Profile.CHARACTERISTIC_SERIAL_NUMBER,
        "serialNumber",
    )

    /**
     * The serial characteristic is XOR'd with [Atbm6162Profile.SERIAL_NUMBER_XOR], possibly as a
     * hex string — see [Atbm6162SerialNumber.decode].
     */
    override fun decodeIdentity(payload: ByteArray): String? =
        Atbm6162SerialNumber.decode(payload)

    /**
     * Any one of the three signals is enough to claim the device.
     */
    override fun matches(advertisement: BleAdvertisementSnapshot): Boolean =
        matchReasons(advertisement).isNotEmpty()

    /**
     * Which of the three recognition signals matched. An empty list means "not this vendor".
     */
    fun matchReasons(advertisement: BleAdvertisementSnapshot): List<String> = buildList {
        if (advertisement.advertisesAnyService(Atbm6162Profile.ADVERTISED_SERVICE_UUIDS)) {
            add("serviceUuid")
        }
        if (matchesAdvertisedName(advertisement.name)) {
            add("name")
        }
        if (advertisement.hasManufacturerDataPrefix(
                Atbm6162Profile.MANUFACTURER_ID,
                Atbm6162Profile.MANUFACTURER_DATA_PREFIX,
            )
        ) {
            add("manufacturerData")
        }
    }

    private fun matchesAdvertisedName(name: String?): Boolean {
        // Null or blank names never match, even though an empty string starts with no prefix.
        if (name.isNullOrBlank()) return false
        // Only the exact DEVICE_NAME is case-sensitive; the prefix check ignores case.
        return name == Atbm6162Profile.DEVICE_NAME ||
            name.startsWith(Atbm6162Profile.DEVICE_NAME_PREFIX, ignoreCase = true)
    }

    override fun describeAdvertisement(advertisement: BleAdvertisementSnapshot): List<ProvisioningAdvertisementCheck> =
        listOf(
            ProvisioningAdvertisementCheck(
                label = "name",
                expected = "${Atbm6162Profile.DEVICE_NAME} / ${Atbm6162Profile.DEVICE_NAME_PREFIX}*",
                actual = advertisement.name ?: EMPTY_VALUE,
                passed = matchesAdvertisedName(advertisement.name),
            ),
            ProvisioningAdvertisementCheck(
                label = "serviceUuid",
                expected = "0xBBB0 / 0xBBB1",
                actual = advertisement.serviceUuids.joinToString().ifEmpty { EMPTY_VALUE },
                passed = advertisement.advertisesAnyService(Atbm6162Profile.ADVERTISED_SERVICE_UUIDS),
            ),
            ProvisioningAdvertisementCheck(
                label = "manufacturerData",
                expected = "%04X %s".format(
                    Atbm6162Profile.MANUFACTURER_ID,
                    Atbm6162Profile.MANUFACTURER_DATA_PREFIX.toHex(),
                ),
                actual = advertisement.manufacturerId?.let { "%04X %s".format(it, advertisement.manufacturerData?.toHex() ?: EMPTY_VALUE) }
                    ?: EMPTY_VALUE,
                passed = advertisement.hasManufacturerDataPrefix(
                    Atbm6162Profile.MANUFACTURER_ID,
                    Atbm6162Profile.MANUFACTURER_DATA_PREFIX,
                ),
            ),
        )

    /**
     * Limits are in UTF-8 bytes, not characters, because that is what gets sent. Eleven 3-byte
     * characters make a 33-byte SSID and fail.
     */
    override fun validate(input: WifiProvisioningInput): BleProvisioningFailure? {
        val ssidBytes = input.ssid.toByteArray(Charsets.UTF_8)
        if (ssidBytes.isEmpty()) return BleProvisioningFailure.SsidEmpty
        if (ssidBytes.size > Atbm6162Profile.MAX_SSID_BYTES) {
            return BleProvisioningFailure.SsidTooLong(ssidBytes.size)
        }

        val passwordBytes = input.password.toByteArray(Charsets.UTF_8)
        // An empty password is 0 bytes and fails here too.
        if (passwordBytes.size !in Atbm6162Profile.MIN_PASSWORD_BYTES..Atbm6162Profile.MAX_PASSWORD_BYTES) {
            return BleProvisioningFailure.PasswordLengthInvalid(passwordBytes.size)
        }
        return null
    }

    /**
     * One continuous plan: the SSID length frame and SSID chunks, the password length frame and
     * password chunks, then a wait for the network result.
     */
    override fun plan(input: WifiProvisioningInput, maxChunkSize: Int): List<ProvisioningStep> {
        // With a zero or negative size, splitIntoChunks would never advance its offset and would
        // loop forever.
        require(maxChunkSize > 0) { "maxChunkSize must be positive, was $maxChunkSize" }

        val ssid = input.ssid.toByteArray(Charsets.UTF_8)
        val password = input.password.toByteArray(Charsets.UTF_8)

        return mutableListOf<ProvisioningStep>().apply {
            // Each length frame must precede its own chunks and carries a byte count. "home" gives
            // "ssid 4"; "café12" gives "pwd 7" because é takes two bytes.
            add(write(ssidLengthFrame(ssid.size)))
            // Example: a 300-byte value with maxChunkSize 244 becomes chunks of 244 and 56 bytes.
            splitIntoChunks(ssid, maxChunkSize).forEach { add(write(it)) }

            add(write(passwordLengthFrame(password.size)))
            // Password chunks are marked sensitive.
            splitIntoChunks(password, maxChunkSize).forEach { add(write(it, sensitive = true)) }

            // Always the last step, so the wait only starts once every byte has been written.
            add(
                ProvisioningStep.AwaitSignal(
                    timeoutMs = Atbm6162Profile.NETWORK_RESULT_TIMEOUT_MS,
                ),
            )
        }
    }

    /** Splits [source] into consecutive slices of at most [chunkSize] bytes (last one may be short). */
    private fun splitIntoChunks(source: ByteArray, chunkSize: Int): List<ByteArray> {
        // An empty value adds no chunks, and plan still sends its "ssid 0" or "pwd 0" frame.
        if (source.isEmpty()) return emptyList()

        val chunks = ArrayList<ByteArray>()
        var offset = 0
        while (offset < source.size) {
            // min keeps the final slice inside the array when the size is not a multiple of
            // chunkSize.
            val end = min(offset + chunkSize, source.size)
            chunks += source.copyOfRange(offset, end)
            offset = end
        }
        return chunks
    }

    override fun decode(packet: ByteArray): ProvisioningSignal {
        // An empty packet is never treated as a status code.
        if (packet.isEmpty()) return ProvisioningSignal.Unknown(packet)

        // ASCII answers are checked before the single status byte.
        asciiSignal(packet)?.let { return it }

        // Packets of 2 to 4 bytes that are not a known word, and all longer packets, end as
        // Unknown.
        if (packet.size == 1) {
            // Masks the signed byte to 0..255, so 0xF0 compares as 240 rather than -16.
            val code = packet[0].toInt() and 0xFF
            return when (code) {
                // Success and End both mean the device connected.
                Atbm6162Status.Success.code,
                Atbm6162Status.End.code,
                -> ProvisioningSignal.Connected

                // Progress, not a terminal result.
                Atbm6162Status.TransferEnd.code -> ProvisioningSignal.InProgress

                else -> Atbm6162Status.fromCode(code)
                    ?.let { status -> ProvisioningSignal.Rejected(status, packet) }
                    ?: ProvisioningSignal.Unknown(packet)
            }
        }

        return ProvisioningSignal.Unknown(packet)
    }

    /**
     * ASCII result words: `ok`=connected, `wt`=in progress, `no`=rejected. Only matches when the
     * whole packet is a short printable word; anything else returns null.
     */
    private fun asciiSignal(packet: ByteArray): ProvisioningSignal? {
        // Also keeps longer packets that happen to start with a word from matching.
        if (packet.size > ASCII_RESULT_MAX_BYTES) return null
        // Any non-printable byte means a binary status, so the byte path handles it.
        if (packet.any { it.toInt() !in PRINTABLE_ASCII }) return null

        // Lowercasing lets "OK", "Wt" and "NO" match as well.
        return when (packet.toString(Charsets.US_ASCII).lowercase()) {
            "ok" -> ProvisioningSignal.Connected
            "wt" -> ProvisioningSignal.InProgress
            // The device sends no numeric code here, so there is nothing to decode into `code`.
            "no" -> ProvisioningSignal.Rejected(status = null, raw = packet)
            else -> null
        }
    }

    private val PRINTABLE_ASCII = 0x20..0x7E

    /** ASCII `ssid <length>` — the length of [Atbm6162Protocol.plan]'s SSID chunks combined. */
    private fun ssidLengthFrame(length: Int): ByteArray =
        "$SSID_KEYWORD $length".toByteArray(Charsets.US_ASCII)

    /** ASCII `pwd <length>` — the length of [Atbm6162Protocol.plan]'s password chunks combined. */
    private fun passwordLengthFrame(length: Int): ByteArray =
        "$PASSWORD_KEYWORD $length".toByteArray(Charsets.US_ASCII)

    /** Returns a step that writes [data] paced by [Atbm6162Profile.WRITE_PACING_MS]. */
    private fun write(data: ByteArray, sensitive: Boolean = false): ProvisioningStep =
        ProvisioningStep.Write(
            data = data,
            pacingMs = Atbm6162Profile.WRITE_PACING_MS,
            sensitive = sensitive,
        )
}
