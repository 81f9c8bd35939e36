package com.pelvivio.look_cam.ble

import com.juul.kable.Characteristic
import com.juul.kable.Peripheral
import com.juul.kable.ServicesDiscoveredPeripheral
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.ble.provisioning.ProvisioningProtocol
import com.pelvivio.look_cam.ble.provisioning.ProvisioningSignal
import com.pelvivio.look_cam.common.log.Logger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BleWifiProvisioner(
    private val logger: Logger,
    private val scope: CoroutineScope,
) {

    sealed class IncomingEvent {
        data class Notification(val signal: ProvisioningSignal) : IncomingEvent()
        data object ObservationEnded : IncomingEvent()
    }

    inner class ProvisioningSession(
        val peripheral: Peripheral,
        val notifyCharacteristic: Characteristic,
        val protocol: ProvisioningProtocol,
        val events: Channel<IncomingEvent>,
    ) {
        private var observationJob: Job? = null

        // Forwards decoded notifications to events; always finishes with ObservationEnded.
        fun ensureObserving() {
            // Guard against a second collector on the same characteristic, which would deliver
            // every notification twice.
            if (observationJob?.isActive == true) {
                return
            }
            observationJob = scope.launch {
                try {
                    peripheral.observe(notifyCharacteristic)
                        .collect { raw ->
                            val signal = protocol.decode(raw)
                            logger.d(TAG, "notify signal=${signal.describe()} bytes=${raw.size}")
                            // trySend never suspends inside collect; if events cannot accept the
                            // item right now, this signal is dropped rather than stalling
                            // observation.
                            events.trySend(IncomingEvent.Notification(signal))
                        }
                    logger.w(TAG, "observation completed protocol=${protocol.id}")
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancelling observationJob really ends the coroutine instead of
                    // being logged as a failure.
                    throw cancelled
                } catch (e: Throwable) {
                    logger.w(TAG, "observation failed protocol=${protocol.id}", e)
                } finally {
                    // Runs on cancellation too, so a waiter in awaitSignal still wakes and records
                    // DisconnectedBeforeResult.
                    events.trySend(IncomingEvent.ObservationEnded)
                }
            }
        }
    }

    private fun ProvisioningSignal.describe(): String = toString()

    /**
     * Waits until discovery has produced at least one service; null and empty lists are skipped.
     */
    private suspend fun awaitDiscoveredServices(peripheral: Peripheral) =
        peripheral.services.first { !it.isNullOrEmpty() }

    private suspend fun awaitSignal(
        result: Ref.ObjectRef<BleProvisioningResult?>,
        events: ReceiveChannel<IncomingEvent>,
    ) {
        runCatching {
            // A result already recorded by an earlier call is final; returning keeps later events
            // from overwriting it.
            if (result.element != null) {
                return
            }
            while (true) {
                val event = events.receive()
                result.element =
                    when (event) {
                        IncomingEvent.ObservationEnded ->
                            BleProvisioningResult.Failure(BleProvisioningFailure.DisconnectedBeforeResult)
                        is IncomingEvent.Notification ->
                            when (val signal = event.signal) {
                                ProvisioningSignal.Connected -> BleProvisioningResult.Success
                                is ProvisioningSignal.Rejected ->
                                    BleProvisioningResult.Failure(BleProvisioningFailure.RejectedByDevice(signal.status))
                                // Interim or unrecognised signals keep the loop waiting for a
                                // decisive one.
                                ProvisioningSignal.InProgress,
                                is ProvisioningSignal.Unknown -> null
                            }
                    }
                if (result.element != null) {
                    return
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
        }
    }

    private suspend fun connect(peripheral: Peripheral): CoroutineScope = peripheral.connect()

    private suspend fun requestMtu(
        peripheral: ServicesDiscoveredPeripheral,
        mtu: Int,
    ): Int = peripheral.requestMtu(mtu)

    private companion object {
        private const val TAG = "BleWifiProvisioner"
    }
}
