/*
 * Scans for BLE cameras that accept Wi-Fi provisioning and sends Wi-Fi credentials to one of them
 * over GATT, using Kable for scanning and connections. scanDevices runs a filtered scan for a
 * fixed time window. openSession checks permissions and the adapter, connects with a bounded
 * number of retries, and waits for services. It then picks a write mode and reads the serial
 * number before returning a ProvisioningSession. The session turns credentials into
 * protocol-planned write steps and sends them, then waits for the device's verdict on a channel
 * that characteristic notifications feed. Each session's state, notification and diagnostics jobs
 * run in the shared sessionScope, and close cancels them and releases the peripheral; the one-shot
 * provision call closes its own session.
 */
@file:OptIn(ExperimentalUuidApi::class)

package com.pelvivio.look_cam.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.juul.kable.Advertisement
import com.juul.kable.Characteristic
import com.juul.kable.DiscoveredCharacteristic
import com.juul.kable.DiscoveredService
import com.juul.kable.Filter
import com.juul.kable.NotConnectedException
import com.juul.kable.Peripheral
import com.juul.kable.Scanner
import com.juul.kable.State
import com.juul.kable.UnmetRequirementException
import com.juul.kable.UnmetRequirementReason
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import com.juul.kable.write
import com.juul.kable.writeWithoutResponse
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningStage
import com.pelvivio.look_cam.ble.provisioning.ProvisioningSignal
import com.pelvivio.look_cam.ble.provisioning.ProvisioningStep
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningInput
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningProtocol
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningProtocols
import com.pelvivio.look_cam.ble.provisioning.atbm6162.Atbm6162Protocol
import com.pelvivio.look_cam.common.log.Logger

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.time.TimeSource
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Protocol ids accepted by openSession and provision come from protocols; when peripheralFactory
 * is null, every connection attempt builds a fresh peripheral through createPeripheral.
 */
internal class BleWifiProvisioner(
    context: Context,
    internal val logger: Logger,
    private val protocols: List<WifiProvisioningProtocol> = WifiProvisioningProtocols.all,
    /** Makes the peripheral for an identifier; null builds Kable's Android peripheral (tests hand in a scripted peer). */
    private val peripheralFactory: ((String, WifiProvisioningProtocol) -> Peripheral)? = null,
) : BleWifiProvisioning {

    /**
     * Only the application context is kept, and it is used for the permission check and the
     * Bluetooth system service.
     */
    private val appContext = context.applicationContext
    /**
     * Every session's state, notification and diagnostics jobs run here, and the SupervisorJob
     * keeps one child's failure from cancelling the others.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each collection runs its own scan. If a precondition fails or the scanner cannot be built,
     * the flow emits a single Failed state and completes without scanning.
     */
    override fun scanDevices(windowMs: Long): Flow<BleScanState> = channelFlow {
        checkPreconditions()?.let { failure ->
            send(BleScanState.Failed(failure))
            return@channelFlow
        }

        val scanner = runCatching { createScanner() }.getOrElse { cause ->
            logger.w(TAG, "create scanner failed", cause)
            send(BleScanState.Failed(BleProvisioningFailure.BluetoothUnavailable))
            return@channelFlow
        }
        // These targets are used here only for the start log line; createScanner asks
        // WifiProvisioningProtocols for the targets again to build its filters.
        val filterTargets = WifiProvisioningProtocols.scanFilterTargets()
        val filterServices = filterTargets.serviceUuids.joinToString().ifEmpty { "<无>" }
        val filterNames = filterTargets.deviceNames.joinToString().ifEmpty { "<无>" }
        val filterManufacturers = filterTargets.manufacturerFilters.joinToString().ifEmpty { "<无>" }
        logger.d(
            TAG,
            "ble.scan.start windowMs=$windowMs services=$filterServices names=$filterNames manufacturerFilters=$filterManufacturers",
        )

        // Both maps are local to this collection, so two concurrent scans never share discovered
        // devices or logging signatures.
        val discovered = LinkedHashMap<String, BleDiscoveredDevice>()
        val loggedSignatures = mutableMapOf<String, String>()
        // Each advertisement of a supported camera sends the whole list, strongest signal first.
        val scanJob = launch { scanJob(scanner, this@BleWifiProvisioner, loggedSignatures, discovered) }

        // 扫描窗口到期后取消收集
        withTimeoutOrNull(windowMs) { scanJob.join() }
        // If the scan job ends before the window closes, join returns early and this cancel does
        // nothing; otherwise it stops the collector and the flow completes. A windowMs of zero or
        // less times out at once.
        scanJob.cancel()
        logger.d(TAG, "ble.scan.stop devices=${discovered.size}")
    }

    override suspend fun openSession(
        identifier: String,
        protocolId: String,
        onStage: (BleProvisioningStage) -> Unit,
    ): BleProvisioningSessionResult {
        // Checks run in this order: an unknown protocol id, then permissions and adapter state,
        // then a blank identifier. An unknown id and a blank identifier both report
        // DeviceNotFound.
        val protocol = resolveProtocol(protocolId)
            ?: return BleProvisioningSessionResult.Failed(BleProvisioningFailure.DeviceNotFound)
        checkPreconditions()?.let { failure ->
            return BleProvisioningSessionResult.Failed(failure)
        }
        if (identifier.isBlank()) {
            return BleProvisioningSessionResult.Failed(
                BleProvisioningFailure.DeviceNotFound,
            )
        }

        return openSessionWithRetry(identifier, protocol, onStage)
    }

    override suspend fun provision(
        identifier: String,
        protocolId: String,
        ssid: String,
        password: String,
        onStage: (BleProvisioningStage) -> Unit,
    ): BleProvisioningResult {
        val protocol = resolveProtocol(protocolId)
            ?: return BleProvisioningResult.Failure(BleProvisioningFailure.DeviceNotFound)
        val input = WifiProvisioningInput(ssid = ssid, password = password)
        // Credentials are validated before any connection is made, so bad input fails without
        // touching the radio; the session validates them again on its own path.
        protocol.validate(input)?.let { failure ->
            return BleProvisioningResult.Failure(failure)
        }

        // 每次提交单独建连，配网结束后关闭会话。
        val opened = openSession(identifier, protocolId, onStage)
        val session = when (opened) {
            is BleProvisioningSessionResult.Ready -> opened.session
            is BleProvisioningSessionResult.Failed -> return BleProvisioningResult.Failure(opened.failure)
        }
        return try {
            session.provision(ssid, password, onStage)
        } finally {
            // Closing under NonCancellable still disconnects and releases the peripheral when the
            // caller was cancelled while provisioning.
            withContext(NonCancellable) { session.close() }
        }
    }

    /**
     * 建连并等待 services；对可重试的建连失败，在重试窗口内重建 Peripheral 再试。
     */
    private suspend fun openSessionWithRetry(
        identifier: String,
        protocol: WifiProvisioningProtocol,
        onStage: (BleProvisioningStage) -> Unit,
    ): BleProvisioningSessionResult {
        // attempt counts the first try, so openSessionOnce runs at most MAX_CONNECT_ATTEMPTS
        // times, which is three.
        var attempt = 1
        while (true) {
            onStage(BleProvisioningStage.Connecting)
            // The time mark is reset for every attempt, so the window limits how long a single
            // attempt took, not the total. For example, a ConnectFailed after 2 s is under 5000 ms
            // and is retried after 1500 ms, but a 20 s connect timeout exceeds the window and is
            // returned at once.
            val elapsed = TimeSource.Monotonic.markNow()
            val opened = openSessionOnce(identifier, protocol, onStage)
            val withinWindow = elapsed.elapsedNow().inWholeMilliseconds < CONNECT_RETRY_WINDOW_MS
            // Only ConnectFailed is retried. It comes from connect errors and timeouts and from
            // service discovery timing out. DeviceNotFound, WriteCharacteristicUnavailable,
            // SerialNumberUnavailable and mapped exceptions are returned without a retry.
            val retryable = (opened as? BleProvisioningSessionResult.Failed)
                ?.failure is BleProvisioningFailure.ConnectFailed
            if (retryable && withinWindow && attempt < MAX_CONNECT_ATTEMPTS) {
                attempt += 1
                logger.w(TAG, "connect retry attempt=$attempt identifier=$identifier")
                delay(CONNECT_RETRY_DELAY_MS)
                continue
            }
            return opened
        }
    }

    /** 单次建连：创建 Peripheral 并完成 services 枚举、串号读取与 doc 日志。 */
    private suspend fun openSessionOnce(
        identifier: String,
        protocol: WifiProvisioningProtocol,
        onStage: (BleProvisioningStage) -> Unit,
    ): BleProvisioningSessionResult {
        // A failure in the factory or in peripheral creation is reported as DeviceNotFound, and no
        // connection is attempted.
        val peripheral = runCatching {
            peripheralFactory?.invoke(identifier, protocol) ?: createPeripheral(identifier, protocol)
        }.getOrElse { cause ->
            logger.w(TAG, "create peripheral failed: $identifier", cause)
            return BleProvisioningSessionResult.Failed(BleProvisioningFailure.DeviceNotFound)
        }

        // session stays null until startSession returns. The catch blocks use it to decide whether
        // the peripheral is still this method's to release or already belongs to the session.
        var session: ProvisioningSession? = null
        try {
            // Every failure path after this point releases the peripheral before returning, so a
            // failed attempt leaves no open link and a retry starts with a new peripheral.
            connect(peripheral)?.let { failure ->
                releasePeripheral(peripheral)
                return BleProvisioningSessionResult.Failed(failure)
            }
            // 连接后立即等待服务枚举，枚举有超时上限
            val services = awaitDiscoveredServices(peripheral)
            if (services == null) {
                logger.w(TAG, "gatt services not discovered protocol=${protocol.id}")
                releasePeripheral(peripheral)
                return BleProvisioningSessionResult.Failed(BleProvisioningFailure.ConnectFailed())
            }
            // Both log calls only record the discovered profile; neither decides the outcome.
            logGattProfile(services)
            logCharacteristicProperties(services, protocol)
            // uuid throws on a malformed protocol UUID string, and that exception lands in the
            // Throwable catch below as an Unexpected failure.
            val writeCharacteristic = characteristicOf(
                service = uuid(protocol.serviceUuid),
                characteristic = uuid(protocol.writeCharacteristicUuid),
            )
            val notifyCharacteristic = characteristicOf(
                service = uuid(protocol.serviceUuid),
                characteristic = uuid(protocol.notifyCharacteristicUuid),
            )
            // 写模式取自写特征声明的 properties
            val writeType = resolveWriteType(services, writeCharacteristic)
            // This is null when the write characteristic is missing from the discovered services
            // or declares neither write property.
            if (writeType == null) {
                logger.w(
                    TAG,
                    "write characteristic unsupported " +
                        "service=${writeCharacteristic.serviceUuid} characteristic=${writeCharacteristic.characteristicUuid}",
                )
                releasePeripheral(peripheral)
                return BleProvisioningSessionResult.Failed(
                    BleProvisioningFailure.WriteCharacteristicUnavailable,
                )
            }
            logger.d(TAG, "write.type=${writeType.name} characteristic=${writeCharacteristic.characteristicUuid}")
            // Reading the serial number is required: a missing or blank value fails the open even
            // though the link and the write characteristic are usable.
            onStage(BleProvisioningStage.ReadingDeviceInfo)
            val serialNumber = readSerialNumber(peripheral, protocol)
            if (serialNumber.isNullOrBlank()) {
                logger.w(TAG, "serial number unavailable protocol=${protocol.id}")
                releasePeripheral(peripheral)
                return BleProvisioningSessionResult.Failed(
                    BleProvisioningFailure.SerialNumberUnavailable,
                )
            }
            logger.i(TAG, "serial.number.read protocol=${protocol.id} sn=$serialNumber")

            session = startSession(
                identifier = identifier,
                protocol = protocol,
                peripheral = peripheral,
                writeCharacteristic = writeCharacteristic,
                notifyCharacteristic = notifyCharacteristic,
                writeType = writeType,
                serialNumber = serialNumber,
            )
            // 诊断读逐项限时，在 sessionScope 中后台进行，不阻塞会话返回。
            session.attachDiagnostics(sessionScope.launch { readDiagnostics(peripheral, protocol) })
            // Ready is returned while the diagnostic reads may still be running in the background.
            return BleProvisioningSessionResult.Ready(session)
        } catch (cause: CancellationException) {
            // 会话尚未建立时释放本次 Peripheral 再继续取消
            if (session == null) releasePeripheral(peripheral)
            // Rethrowing keeps cancellation structured. Without this branch, the Throwable branch
            // below would turn the cancellation into an Unexpected failure.
            throw cause
        } catch (cause: Throwable) {
            logger.w(TAG, "open session failed: $identifier", cause)
            val failed = BleProvisioningSessionResult.Failed(mapThrowable(cause))
            // The peripheral is released here only when no session has taken ownership of it yet.
            if (session == null) releasePeripheral(peripheral)
            return failed
        }
    }

    /** 构造会话并跟踪连接状态。 */
    private fun startSession(
        identifier: String,
        protocol: WifiProvisioningProtocol,
        peripheral: Peripheral,
        writeCharacteristic: Characteristic,
        notifyCharacteristic: Characteristic,
        writeType: WriteType,
        serialNumber: String,
    ): ProvisioningSession {
        // UNLIMITED capacity means the notification collector's send never suspends. The trySend
        // in its finally block fits unless the channel has been closed.
        val events = Channel<IncomingEvent>(Channel.UNLIMITED)
        // The flow starts from the current link state, so it is correct before the state job
        // produces its first update.
        val connectedFlow = MutableStateFlow(peripheral.state.value is State.Connected)
        // The state job runs in sessionScope and is cancelled only by the session's close.
        val stateJob = sessionScope.launch { stateJob(peripheral, connectedFlow, this@BleWifiProvisioner) }
        return ProvisioningSession(
            identifier = identifier,
            protocolId = protocol.id,
            serialNumber = serialNumber,
            isConnected = connectedFlow,
            peripheral = peripheral,
            protocol = protocol,
            writeCharacteristic = writeCharacteristic,
            notifyCharacteristic = notifyCharacteristic,
            writeType = writeType,
            events = events,
            stateJob = stateJob,
        )
    }

    private suspend fun releasePeripheral(peripheral: Peripheral) {
        // Disconnect runs under NonCancellable and its errors are swallowed, so close is still
        // reached when the caller is cancelled or the link is already down.
        withContext(NonCancellable) {
            runCatching { peripheral.disconnect() }
        }
        peripheral.close()
    }

    /** 限时等待服务枚举，超时返回 null。 */
    private suspend fun awaitDiscoveredServices(peripheral: Peripheral): List<DiscoveredService>? {
        // services holds null until discovery completes; filterNotNull().first() waits for the
        // first list, and the method returns null if none arrives within 8000 ms.
        return withTimeoutOrNull(SERVICES_DISCOVERY_TIMEOUT_MS) { peripheral.services.filterNotNull().first() }
    }

    /** 同一设备的广播内容未变化时不重复记录。 */
    internal fun logAdvertisement(
        advertisement: Advertisement,
        snapshot: BleAdvertisementSnapshot,
        loggedSignatures: MutableMap<String, String>,
    ) {
        // The signature joins the name, service list, manufacturer id and data hex with '|'. For
        // example, a null name, no services, manufacturer id 90 and no data give
        // "NO_VALUE||005A|NO_VALUE", with NO_VALUE's text in place.
        val signature = StringBuilder()
            .append(snapshot.name ?: NO_VALUE)
            .append('|')
            .append(snapshot.serviceUuids.joinToString())
            .append('|')
            .append(snapshot.manufacturerId?.let { "%04X".format(it) } ?: NO_VALUE)
            .append('|')
            .append(snapshot.manufacturerData?.toHex() ?: NO_VALUE)
            .toString()
        // Signatures are keyed by device identifier and exclude RSSI, so a device re-advertising
        // unchanged content is not logged again, even if its signal strength changes.
        if (loggedSignatures[advertisement.identifier] == signature) return
        loggedSignatures[advertisement.identifier] = signature

        // Unlike the signature, an empty service list is shown as NO_VALUE here.
        val services = snapshot.serviceUuids.joinToString().ifEmpty { NO_VALUE }
        val manufacturerId = snapshot.manufacturerId?.let { "%04X".format(it) } ?: NO_VALUE
        val manufacturerData = snapshot.manufacturerData?.toHex() ?: NO_VALUE
        logger.d(
            TAG,
            "ble.advert identifier=${advertisement.identifier} rssi=${advertisement.rssi} " +
                "name=${snapshot.name ?: NO_VALUE} services=$services " +
                "manufacturerId=$manufacturerId manufacturerData=$manufacturerData",
        )

        // The match and doc lines are written only for snapshots that some protocol resolves; any
        // other device stops after the raw advertisement line.
        val protocol = WifiProvisioningProtocols.resolve(snapshot) ?: return
        // Match reasons exist only for Atbm6162Protocol; any other protocol logs NO_VALUE as its
        // reasons.
        val matchReasons = (protocol as? Atbm6162Protocol)?.matchReasons(snapshot).orEmpty()
        logger.d(
            TAG,
            "ble.advert.match protocol=${protocol.id} identifier=${advertisement.identifier} " +
                "matchedBy=${matchReasons.joinToString().ifEmpty { NO_VALUE }}",
        )
        // Each check compares the documented value with the actual value for logging only; it does
        // not affect scan results.
        for (check in protocol.describeAdvertisement(snapshot)) {
            logger.d(
                TAG,
                "ble.advert.doc protocol=${protocol.id} ${check.label} doc=${check.expected} " +
                    "actual=${check.actual} ok=${check.passed}",
            )
        }
    }

    private fun logGattProfile(services: List<DiscoveredService>) {
        for (service in services) {
            val characteristics = service.characteristics.joinToString { characteristic ->
                "${characteristic.characteristicUuid}[${characteristic.properties}]"
            }
            logger.d(TAG, "gatt.service uuid=${service.serviceUuid} characteristics=$characteristics")
        }
    }

    /**
     * Compares the write and notify properties with the documented expectation and only logs the
     * result; resolveWriteType decides whether writing is possible.
     */
    private fun logCharacteristicProperties(
        services: List<DiscoveredService>,
        protocol: WifiProvisioningProtocol,
    ) {
        val writeCharacteristic = findCharacteristic(
            services,
            protocol.serviceUuid,
            protocol.writeCharacteristicUuid,
        )
        val notifyCharacteristic = findCharacteristic(
            services,
            protocol.serviceUuid,
            protocol.notifyCharacteristicUuid,
        )
        logger.d(
            TAG,
            "gatt.doc.write characteristic=${protocol.writeCharacteristicUuid} " +
                "doc=writeWithoutResponse actual=${writeCharacteristic?.properties ?: NO_VALUE}",
        )
        logger.d(
            TAG,
            "gatt.doc.notify characteristic=${protocol.notifyCharacteristicUuid} " +
                "doc=notify actual=${notifyCharacteristic?.properties ?: NO_VALUE}",
        )
    }

    /**
     * Searches only the first service with a matching UUID, and returns null when that service or
     * the characteristic is absent.
     */
    private fun findCharacteristic(
        services: List<DiscoveredService>,
        serviceUuid: String,
        characteristicUuid: String,
    ): DiscoveredCharacteristic? {
        val serviceId = uuid(serviceUuid)
        val characteristicId = uuid(characteristicUuid)
        return services.firstOrNull { it.serviceUuid == serviceId }
            ?.characteristics
            ?.firstOrNull { it.characteristicUuid == characteristicId }
    }

    /** 逐项读取协议声明的诊断特征，仅用于日志。 */
    private suspend fun readDiagnostics(peripheral: Peripheral, protocol: WifiProvisioningProtocol) {
        // Reads run one after another, each with its own 2000 ms limit. A failing read is logged
        // and the loop moves on; only cancellation, such as close cancelling diagnosticsJob, stops
        // it.
        protocol.diagnosticReads.forEach { read ->
            val characteristic = characteristicOf(uuid(read.serviceUuid), uuid(read.characteristicUuid))
            try {
                val value = withTimeout(DIAGNOSTIC_READ_TIMEOUT_MS) { peripheral.read(characteristic) }
                logger.d(TAG, "gatt.read label=${read.label} value=${value.toLogText()}")
            } catch (cause: TimeoutCancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException, so it is
                // caught first and treated as a failed read instead of being rethrown.
                logger.d(TAG, "gatt.read.failed label=${read.label} cause=timeout")
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                logger.d(TAG, "gatt.read.failed label=${read.label} cause=${cause.javaClass.simpleName}")
            }
        }
    }

    private suspend fun readSerialNumber(peripheral: Peripheral, protocol: WifiProvisioningProtocol): String? {
        // A protocol without an identity read yields null here, so openSessionOnce fails with
        // SerialNumberUnavailable for it.
        val read = protocol.identityRead ?: return null
        val characteristic = characteristicOf(uuid(read.serviceUuid), uuid(read.characteristicUuid))
        val value = try {
            withTimeout(DIAGNOSTIC_READ_TIMEOUT_MS) { peripheral.read(characteristic) }
        } catch (cause: TimeoutCancellationException) {
            logger.w(TAG, "serial.number.read timeout")
            return null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            logger.w(TAG, "serial.number.read failed cause=${cause.javaClass.simpleName}")
            return null
        }
        logger.d(TAG, "gatt.read label=${read.label} value=${value.toLogText()}")
        // decodeIdentity may still return null or a blank string; the caller checks for both.
        return protocol.decodeIdentity(value)
    }

    /** 优先无响应写，其次有响应写；两者都不支持时返回 null。 */
    private fun resolveWriteType(services: List<DiscoveredService>, characteristic: Characteristic): WriteType? {
        val discovered = services.firstOrNull { it.serviceUuid == characteristic.serviceUuid }
            ?.characteristics
            ?.firstOrNull { it.characteristicUuid == characteristic.characteristicUuid }
            ?: return null
        return when {
            // A characteristic that declares both properties gets WithoutResponse; one that
            // declares only write gets WithResponse.
            discovered.properties.writeWithoutResponse -> WriteType.WithoutResponse
            discovered.properties.write -> WriteType.WithResponse
            else -> null
        }
    }

    /**
     * Returns null on success. Both a timeout and any other error become ConnectFailed, which is
     * the one failure openSessionWithRetry retries. The timeout branch must come before the
     * CancellationException branch because it is a subclass of it.
     */
    private suspend fun connect(peripheral: Peripheral): BleProvisioningFailure? {
        return try {
            withTimeout(CONNECT_TIMEOUT_MS) { peripheral.connect() }
            logger.d(TAG, "connected protocol=${peripheral.identifier}")
            null
        } catch (cause: TimeoutCancellationException) {
            logger.w(TAG, "connect timeout", cause)
            BleProvisioningFailure.ConnectFailed(cause)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            logger.w(TAG, "connect failed", cause)
            BleProvisioningFailure.ConnectFailed(cause)
        }
    }

    /** 按协商出的单次写入上限分片，且不超过协议上限。 */
    private suspend fun resolveMaxChunkSize(
        peripheral: Peripheral,
        protocol: WifiProvisioningProtocol,
        writeType: WriteType,
    ): Int {
        // Example with a protocol limit of 244: a negotiated 182 gives 182, a negotiated 512 gives
        // 244, and a throw or 0 gives 244. A protocol limit of 0 still yields 1.
        val negotiated = runCatching { peripheral.maximumWriteValueLengthForType(writeType) }.getOrNull()
        val size = negotiated?.takeIf { it > 0 } ?: protocol.maxChunkSize
        return size.coerceAtMost(protocol.maxChunkSize).coerceAtLeast(1)
    }

    private suspend fun executeSteps(
        peripheral: Peripheral,
        writeCharacteristic: Characteristic,
        writeType: WriteType,
        steps: List<ProvisioningStep>,
        events: ReceiveChannel<IncomingEvent>,
        onStage: (BleProvisioningStage) -> Unit,
    ): BleProvisioningResult {
        onStage(BleProvisioningStage.SendingCredentials)
        // index counts only write steps, while the total is steps.size including wait steps, so
        // three writes followed by one AwaitSignal log 1/4, 2/4 and 3/4.
        var index = 0
        for (step in steps) {
            when (step) {
                is ProvisioningStep.Write -> {
                    index += 1
                    logWriteStep(index, steps.size, step)
                    // Cancellation is rethrown first. A lost link becomes
                    // DisconnectedBeforeResult, and any other error goes through mapThrowable; any
                    // of these failures stops the plan at once.
                    try {
                        peripheral.write(writeCharacteristic, step.data, writeType)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: NotConnectedException) {
                        logger.w(TAG, "disconnected while writing", cause)
                        return BleProvisioningResult.Failure(BleProvisioningFailure.DisconnectedBeforeResult)
                    } catch (cause: Throwable) {
                        logger.w(TAG, "write failed", cause)
                        return BleProvisioningResult.Failure(mapThrowable(cause))
                    }
                    // The pacing delay follows a write only when the step asks for a positive
                    // value.
                    if (step.pacingMs > 0L) {
                        delay(step.pacingMs)
                    }
                }
                is ProvisioningStep.AwaitSignal -> {
                    onStage(BleProvisioningStage.WaitingForNetwork)
                    // The first AwaitSignal ends the plan, and any steps after it never run.
                    return awaitSignal(events, step.timeoutMs)
                }
            }
        }
        // A plan with no AwaitSignal step finishes its writes and reports Timeout.
        return BleProvisioningResult.Failure(BleProvisioningFailure.Timeout)
    }

    private fun logWriteStep(index: Int, total: Int, step: ProvisioningStep.Write) {
        // Sensitive steps log only the placeholder, but their length is still logged.
        val data = if (step.sensitive) REDACTED_VALUE else step.data.toLogText()
        logger.d(TAG, "gatt.write index=$index/$total len=${step.data.size} data=$data")
    }

    private suspend fun awaitSignal(
        events: ReceiveChannel<IncomingEvent>,
        timeoutMs: Long,
    ): BleProvisioningResult {
        // The outcome is kept in this variable because withTimeoutOrNull's return value cannot
        // tell a timeout apart from a loop that ended.
        var outcome: BleProvisioningResult? = null
        withTimeoutOrNull(timeoutMs) {
            // The loop also ends when close shuts the channel. Then outcome stays null and the
            // result is reported as Timeout.
            for (event in events) {
                // Connected maps to Success and Rejected maps to RejectedByDevice with its status.
                // InProgress and Unknown give null, so the loop keeps waiting. ObservationEnded
                // means the notifications stopped and maps to DisconnectedBeforeResult.
                outcome = when (event) {
                    is IncomingEvent.Notification -> when (val signal = event.signal) {
                        ProvisioningSignal.Connected -> BleProvisioningResult.Success
                        is ProvisioningSignal.Rejected ->
                            BleProvisioningResult.Failure(BleProvisioningFailure.RejectedByDevice(signal.status))
                        else -> null
                    }
                    IncomingEvent.ObservationEnded ->
                        BleProvisioningResult.Failure(BleProvisioningFailure.DisconnectedBeforeResult)
                }
                if (outcome != null) break
            }
        }
        // For example, a device that sends only InProgress for the whole timeoutMs ends here as
        // Timeout.
        return outcome ?: run {
            logger.w(TAG, "wait network result timeout")
            BleProvisioningResult.Failure(BleProvisioningFailure.Timeout)
        }
    }

    /** 未指定协议时取第一个可用协议。 */
    private fun resolveProtocol(protocolId: String?): WifiProvisioningProtocol? {
        // A null or blank id picks the first configured protocol. An empty list or an id with no
        // match returns null, which callers report as DeviceNotFound.
        if (protocolId.isNullOrBlank()) {
            return protocols.firstOrNull()
        }
        return protocols.firstOrNull { it.id == protocolId }
    }

    private fun createScanner(): Scanner<Advertisement> {
        val targets = WifiProvisioningProtocols.scanFilterTargets()
        // Each target gets its own match block, and Kable treats separate match blocks as
        // alternatives, so a device is reported when it passes any one service, exact-name or
        // manufacturer-prefix filter.
        return Scanner {
            scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            preConflate = true
            filters {
                targets.serviceUuids.forEach { service ->
                    match { services = listOf(uuid(service)) }
                }
                targets.deviceNames.forEach { deviceName ->
                    match { name = Filter.Name.Exact(deviceName) }
                }
                targets.manufacturerFilters.forEach { filter ->
                    match {
                        manufacturerData = listOf(Filter.ManufacturerData(filter.companyId, filter.dataPrefix))
                    }
                }
            }
        }
    }

    private fun createPeripheral(identifier: String, protocol: WifiProvisioningProtocol): Peripheral {
        return Peripheral(identifier) {
            // autoConnectIf returning false makes every connect a direct attempt, which the
            // CONNECT_TIMEOUT_MS limit in connect then bounds.
            autoConnectIf { false }
            onServicesDiscovered {
                // The requested MTU adds the 3-byte ATT header to the chunk size, so a limit of
                // 244 asks for 247. A failed request or a request that passes 3000 ms is only
                // logged; the session then sizes chunks from the negotiated write length.
                runCatching { withTimeout(MTU_REQUEST_TIMEOUT_MS) { requestMtu(protocol.maxChunkSize + 3) } }
                    .onSuccess { mtu -> logger.d(TAG, "gatt.mtu protocol=${protocol.id} mtu=$mtu") }
                    .onFailure { cause -> logger.w(TAG, "gatt.mtu request failed protocol=${protocol.id}", cause) }
            }
            // Errors raised while notifications are observed are logged here.
            observationExceptionHandler { cause ->
                logger.w(TAG, "observation failed", cause)
            }
        }
    }

    /**
     * Checks permissions first, then that an adapter exists, then that it is enabled, and returns
     * the first failure found, or null when all checks pass.
     */
    private fun checkPreconditions(): BleProvisioningFailure? {
        val missing = BlePermissions.missing(appContext)
        if (missing.isNotEmpty()) {
            logger.w(TAG, "precondition.permission missing=${missing.joinToString()}")
            return BleProvisioningFailure.PermissionMissing
        }
        val adapter = bluetoothAdapterOrNull()
        if (adapter == null) {
            logger.w(TAG, "precondition.bluetooth adapter unavailable")
            return BleProvisioningFailure.BluetoothUnavailable
        }
        if (!adapter.isEnabled) {
            logger.w(TAG, "precondition.bluetooth disabled")
            return BleProvisioningFailure.BluetoothUnavailable
        }
        return null
    }

    private fun bluetoothAdapterOrNull(): BluetoothAdapter? {
        // The safe cast yields null when the service is missing, and adapter is null on hardware
        // without Bluetooth; either way the caller reports BluetoothUnavailable.
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * A lost link maps to DisconnectedBeforeResult, and an unmet requirement maps by its reason.
     * Anything else is wrapped as Unexpected and keeps its cause.
     */
    internal fun mapThrowable(t: Throwable): BleProvisioningFailure = when (t) {
        is NotConnectedException -> BleProvisioningFailure.DisconnectedBeforeResult
        is UnmetRequirementException -> when (t.reason) {
            UnmetRequirementReason.BluetoothDisabled -> BleProvisioningFailure.BluetoothUnavailable
            UnmetRequirementReason.LocationServicesDisabled -> BleProvisioningFailure.LocationServicesDisabled
        }
        else -> BleProvisioningFailure.Unexpected(t)
    }

    /**
     * Service UUIDs are lowercased with Locale.ROOT so that comparisons with the protocols' UUID
     * strings do not depend on the device's locale. Manufacturer code and data are null when the
     * advertisement carries none.
     */
    internal fun toSnapshot(advertisement: Advertisement): BleAdvertisementSnapshot {
        val manufacturer = advertisement.manufacturerData
        return BleAdvertisementSnapshot(
            advertisement.name,
            advertisement.uuids.map { it.toString().lowercase(Locale.ROOT) },
            manufacturer?.code,
            manufacturer?.data,
        )
    }

    /**
     * Uuid.parse throws IllegalArgumentException on a malformed string.
     */
    private fun uuid(value: String): Uuid = Uuid.parse(value)

    /** 可打印文本原样输出，否则以十六进制输出。 */
    private fun ByteArray.toLogText(): String {
        // Bytes that spell "SN-01" print as that text. Bytes 0x00 0x01 contain control characters
        // and print as hex, and an all-whitespace value trims to empty and also prints as hex.
        val text = String(this, Charsets.UTF_8).trim()
        if (text.isNotEmpty() && text.none { it.isISOControl() }) {
            return text
        }
        return toHex()
    }

    /**
     * Used only for the notification log line; a Rejected signal without a status shows as
     * unknown.
     */
    private fun ProvisioningSignal.describe(): String = when (this) {
        ProvisioningSignal.Connected -> "connected"
        ProvisioningSignal.InProgress -> "inProgress"
        is ProvisioningSignal.Rejected -> "rejected(status=${status?.name ?: "unknown"})"
        is ProvisioningSignal.Unknown -> "unknown"
    }

    /**
     * The session owns the peripheral from the moment it is built until close. As an inner class,
     * it reuses the provisioner's logger, sessionScope, connect and releasePeripheral.
     */
    private inner class ProvisioningSession(
        override val identifier: String,
        override val protocolId: String,
        override val serialNumber: String,
        override val isConnected: StateFlow<Boolean>,
        private val peripheral: Peripheral,
        private val protocol: WifiProvisioningProtocol,
        private val writeCharacteristic: Characteristic,
        val notifyCharacteristic: Characteristic,
        private val writeType: WriteType,
        val events: Channel<IncomingEvent>,
        private val stateJob: Job,
    ) : BleProvisioningSession {

        /**
         * observationJob stays null until the first provision call, and diagnosticsJob is set by
         * attachDiagnostics right after construction.
         */
        private var observationJob: Job? = null
        private var diagnosticsJob: Job? = null
        /**
         * Guards close so that its cleanup runs only once, even when it is called concurrently.
         */
        private val closed = AtomicBoolean(false)

        /**
         * The job is kept only so that close can cancel reads still in flight.
         */
        fun attachDiagnostics(job: Job) {
            diagnosticsJob = job
        }

        /**
         * Steps run in a fixed order: fail fast if closed, validate, restore the link, start
         * notifications, drop stale events, wait OBSERVE_SETTLE_MS, size the chunks, then plan and
         * send.
         */
        override suspend fun provision(
            ssid: String,
            password: String,
            onStage: (BleProvisioningStage) -> Unit,
        ): BleProvisioningResult {
            if (closed.get()) {
                return BleProvisioningResult.Failure(BleProvisioningFailure.DisconnectedBeforeResult)
            }
            val input = WifiProvisioningInput(ssid = ssid, password = password)
            protocol.validate(input)?.let { failure ->
                return BleProvisioningResult.Failure(failure)
            }
            reconnectIfNeeded()?.let { failure ->
                return BleProvisioningResult.Failure(failure)
            }
            ensureObserving()
            // Events left over from an earlier call, such as Connected or ObservationEnded, would
            // otherwise end this call's wait at once with a stale result.
            drainEvents()
            delay(OBSERVE_SETTLE_MS)
            val maxChunk = resolveMaxChunkSize(peripheral, protocol, writeType)
            val steps = protocol.plan(input, maxChunk)
            return executeSteps(peripheral, writeCharacteristic, writeType, steps, events, onStage)
        }

        override suspend fun close() {
            // Only the first caller passes this check. It cancels the jobs, closes the channel so
            // a pending wait ends, and then releases the peripheral.
            if (!closed.compareAndSet(false, true)) return
            observationJob?.cancel()
            stateJob.cancel()
            diagnosticsJob?.cancel()
            events.close()
            releasePeripheral(peripheral)
            logger.d(TAG, "session.closed identifier=$identifier")
        }

        private fun ensureObserving() {
            // Observation is reused by later provision calls while it runs, and restarted once it ends.
            if (observationJob?.isActive == true) return
            observationJob = sessionScope.launch {
                try {
                    // Collection continues until the link is lost or the job is cancelled, and
                    // each notification is decoded into a signal.
                    peripheral.observe(notifyCharacteristic).collect { data ->
                        val signal = protocol.decode(data)
                        logger.d(TAG, "notify.signal=${signal.describe()}")
                        events.send(IncomingEvent.Notification(signal))
                    }
                    logger.w(TAG, "observation completed protocol=${protocol.id}")
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Throwable) {
                    // A lost link ends the notifications with an error; it must not escape into
                    // sessionScope. The wait below learns of it through ObservationEnded.
                    logger.w(TAG, "observation failed protocol=${protocol.id}", e)
                } finally {
                    // trySend never suspends, so it still delivers from a cancelled coroutine; on
                    // a channel that close has already shut, it fails quietly.
                    events.trySend(IncomingEvent.ObservationEnded)
                }
            }
        }

        private suspend fun reconnectIfNeeded(): BleProvisioningFailure? {
            // Reuses connect, so a dropped link gets the same 20 s limit and ConnectFailed
            // mapping, but no retry.
            if (peripheral.state.value is State.Connected) return null
            logger.w(TAG, "session reconnecting identifier=$identifier")
            return connect(peripheral)
        }

        private fun drainEvents() {
            // tryReceive never suspends, so the loop stops as soon as the channel is empty or
            // closed.
            while (events.tryReceive().isSuccess) {
                // 丢弃上一轮配网的陈旧信号
            }
        }
    }

    /**
     * These events carry notifications to awaitSignal; ObservationEnded is sent once each
     * notification collection finishes.
     */
    internal sealed interface IncomingEvent {
        class Notification(val signal: ProvisioningSignal) : IncomingEvent
        data object ObservationEnded : IncomingEvent
    }

    private companion object {
        /**
         * The retry delay, retry window and attempt limit apply only in openSessionWithRetry.
         */
        const val CONNECT_RETRY_DELAY_MS = 1500L
        const val CONNECT_RETRY_WINDOW_MS = 5000L
        /**
         * Applies to the initial connection and to every reconnect made by a session.
         */
        const val CONNECT_TIMEOUT_MS = 20000L
        /**
         * Applies separately to each diagnostic read and to the serial number read.
         */
        const val DIAGNOSTIC_READ_TIMEOUT_MS = 2000L
        const val MAX_CONNECT_ATTEMPTS = 3
        const val MTU_REQUEST_TIMEOUT_MS = 3000L
        const val NO_VALUE = "<无>"
        /**
         * The pause between starting notifications and the first write.
         */
        const val OBSERVE_SETTLE_MS = 150L
        const val REDACTED_VALUE = "<已脱敏>"
        /**
         * Longest wait for service discovery after connecting; running out of time counts as a
         * retryable ConnectFailed.
         */
        const val SERVICES_DISCOVERY_TIMEOUT_MS = 8000L
        const val TAG = "BleWifiProvisioner"
    }
}
