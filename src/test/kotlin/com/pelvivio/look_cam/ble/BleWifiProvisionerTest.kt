/*
 * Runs BleWifiProvisioner end to end. Robolectric supplies the Bluetooth permissions and adapter
 * state, and ScriptedPeer stands in for a Kable Peripheral through the peripheralFactory hook. The
 * provisioner connects, reads the masked serial, writes the framed credentials and listens for
 * notifications. ScriptedPeer records each write as text and answers once the byte count announced
 * by "pwd <n>" has arrived. The tests cover a full session with stage callbacks, the failure
 * results of the one-shot provision call, and failures before or while a session opens.
 */
package com.pelvivio.look_cam.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import com.juul.kable.Characteristic
import com.juul.kable.Descriptor
import com.juul.kable.DiscoveredCharacteristic
import com.juul.kable.DiscoveredDescriptor
import com.juul.kable.DiscoveredService
import com.juul.kable.ExperimentalKableApi
import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.WriteType
import com.pelvivio.look_cam.ble.provisioning.Atbm6162Status
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningStage
import com.pelvivio.look_cam.ble.provisioning.atbm6162.Atbm6162Profile
import com.pelvivio.look_cam.common.log.Logger
import java.io.IOException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BleWifiProvisioner as ServiceLocator builds it, talking to a scripted camera peer in place of the radio. */
@OptIn(ExperimentalKableApi::class, ExperimentalUuidApi::class)
@RunWith(RobolectricTestRunner::class)
class BleWifiProvisionerTest {
    /**
     * Discards log messages of every level.
     */
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    /**
     * A camera's GATT side: answers the serial read with [serial] (XOR 0x5A), takes writes, and once the password has
     * arrived sends [answer] on the notify characteristic (null: drops the link instead).
     */
    private class ScriptedPeer(
        private val serial: String? = "BHCC-123456-ABCDE",
        private val answer: ByteArray? = byteArrayOf(0),
        private val connectFails: Boolean = false,
    ) : Peripheral {
        /**
         * Every characteristic write decoded as UTF-8, in order; the tests compare this list with
         * the expected framing.
         */
        val writes = mutableListOf<String>()
        /**
         * Counts every connect call, failing ones included, so that the retry count can be
         * checked.
         */
        var connectAttempts = 0
        /**
         * Unlimited capacity lets trySend in write succeed with no collector. Closing the channel
         * with an exception makes the observed flow fail, which models a dropped link.
         */
        private val notifications = Channel<ByteArray>(Channel.UNLIMITED)
        private val _state = MutableStateFlow<State>(State.Disconnected())
        override val scope = CoroutineScope(SupervisorJob())
        override val state: StateFlow<State> = _state
        override val identifier = "AA:BB:CC:DD:EE:01"
        override val name = "tk-cam"
        override val services = MutableStateFlow<List<DiscoveredService>?>(null)

        /**
         * On success, connect sets the connected state and publishes the GATT service; with
         * connectFails it throws before either, so the peer stays disconnected.
         */
        override suspend fun connect(): CoroutineScope {
            connectAttempts++
            if (connectFails) throw IOException("gatt 133")
            _state.value = State.Connected(scope)
            services.value = listOf(gattService())
            return scope
        }

        override suspend fun disconnect() {
            _state.value = State.Disconnected()
        }

        override fun close() = Unit

        /**
         * A 20-byte limit is larger than every credential used here, so the expected writes hold
         * each value whole.
         */
        override suspend fun maximumWriteValueLengthForType(writeType: WriteType) = 20

        override suspend fun rssi() = -50

        /**
         * Only the serial characteristic returns the masked serial. Any other read returns a
         * filler byte, and a null serial makes the serial read throw.
         */
        override suspend fun read(characteristic: Characteristic): ByteArray = when {
            characteristic.characteristicUuid.toString() != Atbm6162Profile.CHARACTERISTIC_SERIAL_NUMBER -> "x".toByteArray()
            serial == null -> throw IOException("read failed")
            else -> serial.toByteArray().map { (it.toInt() xor 0x5A).toByte() }.toByteArray()
        }

        override suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType) {
            writes += data.decodeToString()
            // The last password chunk completes "pwd <n>": the camera then answers (or goes away).
            val expected = writes.lastOrNull { it.startsWith("pwd ") }?.removePrefix("pwd ")?.toInt() ?: return
            // Sums the bytes written since the latest "pwd" header. For example, "pwd 11" followed
            // by "secret-pass" gives 11, which equals the announced 11 and triggers the answer.
            val sent = writes.takeLastWhile { !it.startsWith("pwd ") }.sumOf { it.toByteArray().size }
            if (sent == expected) {
                if (answer != null) notifications.trySend(answer) else notifications.close(IOException("link lost"))
            }
        }

        override suspend fun read(descriptor: Descriptor): ByteArray = ByteArray(0)

        override suspend fun write(descriptor: Descriptor, data: ByteArray) = Unit

        /**
         * Every characteristic observed shares the one notification channel, so the answer reaches
         * whichever one the provisioner subscribes to.
         */
        override fun observe(characteristic: Characteristic, onSubscription: suspend () -> Unit): Flow<ByteArray> =
            notifications.receiveAsFlow()

        /**
         * Offers only the data (write without response) and notify characteristics under the
         * user-data service. read still answers the serial characteristic, because it checks only
         * the UUID.
         */
        private fun gattService(): DiscoveredService = object : DiscoveredService {
            override val serviceUuid = Uuid.parse(Atbm6162Profile.SERVICE_USER_DATA)
            override val characteristics = listOf(
                characteristic(Atbm6162Profile.CHARACTERISTIC_SMART_DATA, WRITE_WITHOUT_RESPONSE),
                characteristic(Atbm6162Profile.CHARACTERISTIC_SMART_NOTIFY, NOTIFY),
            )
        }

        private fun characteristic(uuid: String, property: Int) = object : DiscoveredCharacteristic {
            override val serviceUuid = Uuid.parse(Atbm6162Profile.SERVICE_USER_DATA)
            override val characteristicUuid = Uuid.parse(uuid)
            override val descriptors = emptyList<DiscoveredDescriptor>()
            override val properties = Characteristic.Properties(property)
        }
    }

    private companion object {
        // BluetoothGattCharacteristic's property bits.
        const val WRITE_WITHOUT_RESPONSE = 0x04
        const val NOTIFY = 0x10
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stages = mutableListOf<BleProvisioningStage>()

    /**
     * Each test starts with scan and connect permissions granted and the adapter switched on; the
     * last test switches it off itself.
     */
    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /**
     * The factory ignores both of its arguments and returns the given peer, so the test keeps a
     * handle on its writes and connect count.
     */
    private fun provisionerFor(peer: ScriptedPeer) =
        BleWifiProvisioner(context = app, logger = QuietLogger, peripheralFactory = { _, _ -> peer })

    @Test
    fun provisioningRunsItsStagesAndSendsTheFramedCredentials() = runBlocking {
        val peer = ScriptedPeer()
        val provisioner = provisionerFor(peer)

        // One list collects the stages from both openSession and provision, so the asserted order
        // spans the whole session.
        val opened = provisioner.openSession(peer.identifier, "atbm6162") { stages += it } as BleProvisioningSessionResult.Ready
        assertEquals("BHCC-123456-ABCDE", opened.session.serialNumber)
        val result = opened.session.provision("HomeNet", "secret-pass") { stages += it }
        opened.session.close()

        assertEquals(BleProvisioningResult.Success, result)
        assertEquals(
            listOf(
                BleProvisioningStage.Connecting,
                BleProvisioningStage.ReadingDeviceInfo,
                BleProvisioningStage.SendingCredentials,
                BleProvisioningStage.WaitingForNetwork,
            ),
            stages,
        )
        // The headers count bytes: "ssid 7" for HomeNet and "pwd 11" for secret-pass.
        assertEquals(listOf("ssid 7", "HomeNet", "pwd 11", "secret-pass"), peer.writes)
    }

    @Test
    fun theCameraRefusingOrDroppingTheLinkIsReported() = runBlocking {
        // The 0xF5 answer decodes to PasswordError and comes back as RejectedByDevice.
        val refused = provisionerFor(ScriptedPeer(answer = byteArrayOf(0xF5.toByte())))
            .provision("AA:BB:CC:DD:EE:01", "atbm6162", "HomeNet", "wrong-pass")
        assertEquals(BleProvisioningResult.Failure(BleProvisioningFailure.RejectedByDevice(Atbm6162Status.PasswordError)), refused)

        // A null answer closes the notification channel after the password is sent, and this
        // surfaces as DisconnectedBeforeResult.
        val dropped = provisionerFor(ScriptedPeer(answer = null))
            .provision("AA:BB:CC:DD:EE:01", "atbm6162", "HomeNet", "secret-pass")
        assertEquals(BleProvisioningResult.Failure(BleProvisioningFailure.DisconnectedBeforeResult), dropped)

        // Bad credentials never reach the camera.
        val peer = ScriptedPeer()
        assertEquals(
            BleProvisioningResult.Failure(BleProvisioningFailure.PasswordLengthInvalid(3)),
            provisionerFor(peer).provision(peer.identifier, "atbm6162", "HomeNet", "abc"),
        )
        // The 3-byte password fails validation before any connect, so the peer records no
        // connection attempt.
        assertEquals(0, peer.connectAttempts)
    }

    @Test
    fun aCameraThatCannotBeReachedOrReadFailsTheSession() = runTest {
        val unreachable = ScriptedPeer(connectFails = true)
        // A connect that throws on every attempt gives ConnectFailed once the retries are used up.
        val failed = provisionerFor(unreachable).openSession(unreachable.identifier, "atbm6162") as BleProvisioningSessionResult.Failed
        assertEquals(true, failed.failure is BleProvisioningFailure.ConnectFailed)
        // A quick connect failure is tried three times.
        assertEquals(3, unreachable.connectAttempts)

        // Here the connect succeeds, but the serial read throws, which fails the session with
        // SerialNumberUnavailable.
        val noSerial = provisionerFor(ScriptedPeer(serial = null)).openSession("AA:BB:CC:DD:EE:01", "atbm6162")
        assertEquals(BleProvisioningFailure.SerialNumberUnavailable, (noSerial as BleProvisioningSessionResult.Failed).failure)

        // Bluetooth switched off: refused before any connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = provisionerFor(ScriptedPeer()).openSession("AA:BB:CC:DD:EE:01", "atbm6162")
        assertEquals(BleProvisioningFailure.BluetoothUnavailable, (off as BleProvisioningSessionResult.Failed).failure)
    }
}
