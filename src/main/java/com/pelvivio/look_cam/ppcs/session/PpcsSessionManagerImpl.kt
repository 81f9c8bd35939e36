/*
 * Keeps one ManagedSession per trimmed virtual device id and moves it through open, login, reuse,
 * lease tracking and shutdown on top of the injected connector and command bus. Every lifecycle
 * entry point takes that session's lifecycleMutex before calling connectWithinLock or
 * closeSession, so steps for one device never interleave while different devices proceed in
 * parallel. connectWithinLock runs the restriction policy, route resolution, reuse check, native
 * open, bus install, loginDev, work-mode resolution and bridge startup, in that order. Leases
 * count callers. When the last one is released, the session is closed, closed after a short
 * handoff window, or kept warm behind a timer that the foreground flag pauses and a move to the
 * background re-arms.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevRequest
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse
import com.pelvivio.look_cam.ppcs.protocol.session.healthCheckLoginDev
import com.pelvivio.look_cam.ppcs.protocol.session.loginDev
import com.pelvivio.look_cam.ppcs.protocol.toLogLabel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * PPCS 长链接会话管理器真实实现，物理事务托管在底层隔离驱动器 ([PpcsConnector])。
 * 
 * 核心责任：
 * - 统筹调度单设备级连接/登录/健康检查/重连。
 * - 避免多来源并发通信导致的握手冲突 (采用 Mutex 粒度串行化单设备会话)。
 * - 挂载独占式命令控命总线 ([PpcsSessionCmdBus])，防命令串响。
 * - 实施温会话 (Warm Session) 长保活管理和 LRU (最近最少使用) 清理机制。
 * - 提供前后台状态生命周期联动与外接控制钩子。
 */
internal class PpcsSessionManagerImpl(
    private val connector: PpcsConnector,
    private val commandExecutor: PpcsCommandExecutor,
    private val workModeResolver: PpcsWorkModeResolver,
    private val deviceIdMapper: PpcsDeviceIdMapper,
    private val oemId: Int,
    private val cmdBusFactory: PpcsSessionCmdBusFactory,
    internal val logger: Logger,
    private val connectRestrictionPolicy: PpcsConnectRestrictionPolicy = PpcsConnectRestrictionPolicy.None,
    private val postLoginAction: PpcsSessionPostLoginAction? = null,
    private val warmSessionsEnabled: Boolean = true,
    private val blockingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : PpcsSessionManager, PpcsWarmSessionController, PpcsWarmSessionAppStateController, PpcsIdleSessionController {
    /**
     * Mutable per-device record. The lifecycle paths read and write its fields while holding
     * lifecycleMutex, but sendCommandOnSession reads sessionId, cmdBus and warmIdleTtlMs without
     * the lock. state, workMode and cmdEvents are the very objects returned by state(), workMode()
     * and cmdEvents(). They are never replaced, so observers stay attached across reconnects.
     */
    internal class ManagedSession(
        val parserId: String,
    ) {
        /**
         * kotlinx Mutex is not reentrant, so code already holding this lock must call the
         * WithinLock helpers and never the public connect, reconnect or disconnect methods, or it
         * would suspend forever.
         */
        val lifecycleMutex = Mutex()  // 设备级事务串行锁，严格限制单设备唯一事务
        val state = MutableStateFlow<PpcsSessionState>(PpcsSessionState.Idle)
        val workMode = MutableStateFlow<PpcsWorkMode>(PpcsWorkMode.Unknown)
        /**
         * With no replay, events emitted while nobody collects are dropped. With a slow collector,
         * up to 32 are buffered, after which emit in the events bridge suspends until the
         * collector catches up.
         */
        val cmdEvents = MutableSharedFlow<PpcsTypedCmdEvent>(extraBufferCapacity = 32) // 设备事件缓冲流，依赖于命令独占通道
        /**
         * Keyed by lease id. refCount is reset to this map's size after every insert, removal or
         * clear, so the two always agree.
         */
        val activeLeases = linkedMapOf<Long, PpcsSessionPurpose>() // 记录当前活跃并占用本地会话引用的调用方

        /**
         * Forwards cmdBus.events into cmdEvents. A non-null value is also what makes
         * startCmdEventsBridge skip a second start.
         */
        var cmdEventsBridgeJob: Job? = null
        /**
         * Runs the bus transport loop. When that loop returns, the job calls
         * closeSessionOnTransportEnd for this session and bus.
         */
        var cmdBusTransportBridgeJob: Job? = null
        /**
         * installCmdBus replaces it after each successful open, and closeSession sets it to null.
         * While it is null, sendCommandOnSession answers Timeout without sending anything.
         */
        var cmdBus: PpcsSessionCmdBus? = null // 命令与应答独占通道通信总线

        /**
         * Set only after connector.open returns a non-negative id. Negative results take the fail
         * path before this assignment.
         */
        var sessionId: Int? = null // 当前运行保持的原生会话 ID
        /**
         * Written after a loginDev result of 0 or a successful health check, and cleared by
         * closeSession. Both reuse checks require it to be non-null.
         */
        var loginResponse: PpcsLoginDevResponse? = null
        var route: PpcsConnectRoute? = null
        /**
         * Overwritten at the start of every connectWithinLock, even when the attempt then fails,
         * so reconnect replays the latest parameters rather than the last successful ones.
         */
        var lastRequest: PpcsSessionConnectRequest? = null // 记录最后一次连接请求参数，为重连提供素材
        var warmIdleCloseJob: Job? = null // Warm 闲置超过指定 TTL 自动回收的关闭任务
        /**
         * Pending delayed close of a session that a StatusCheck acquire opened. It is cancelled by
         * any new acquire and by closeSession.
         */
        var statusCheckHandoffCloseJob: Job? = null
        /**
         * Pausing keeps this value so that a later move to the background can re-arm it. It
         * becomes null only through clearWarmRetention with disable = true, which closeSession
         * calls.
         */
        var warmIdleTtlMs: Long? = null // Warm 保活配置毫秒数
        /**
         * Id of the native session that a StatusCheck acquire opened itself. A business acquire of
         * the same id clears it, which hands the session over.
         */
        var statusCheckOwnedSessionId: Int? = null
        /**
         * Id of the session most recently acquired for any purpose other than StatusCheck.
         * releaseLease compares it with sessionId to decide whether a StatusCheck release may keep
         * the session open.
         */
        var businessOwnedSessionId: Int? = null
        /**
         * Pre-incremented in buildAcquireSuccess, so the first lease id is 1. closeSession does
         * not reset it, so lease ids stay unique per device for the manager's lifetime, and a
         * stale lease can never match a newer one.
         */
        var nextLeaseId = 0L
        var refCount = 0 // 当前并发持有本设备会话的租约计数

        /**
         * Builds a log label that counts leases per purpose and sorts the entries by purpose. For
         * example, leases {1: A, 2: B, 3: A} give "A:2,B:1", and an empty map gives "-".
         */
        fun activePurposesSummary(): String {
            if (activeLeases.isEmpty()) {
                return "-"
            }
            return activeLeases.values
                .groupingBy { it }
                .eachCount()
                .entries
                .sortedBy { it.key }
                .joinToString(",") { "${it.key}:${it.value}" }
        }
    }

    /**
     * Entries are added on first lookup and never removed, so repeated lookups for a device return
     * the same ManagedSession and the same flows.
     */
    private val sessions = linkedMapOf<String, ManagedSession>()
    /**
     * Guards only the sessions map, not the fields inside each ManagedSession.
     */
    private val sessionsLock = Any()
    /**
     * Used as an insertion-ordered set of device ids whose warm timer is currently armed.
     * Re-arming moves a device to the end, so the first key is the least recently armed one.
     */
    private val warmSessionLru = linkedMapOf<String, Unit>()
    private val warmSessionLruLock = Any()
    /**
     * Starts as true, so any retention requested before the first lifecycle callback stores its
     * TTL but stays paused.
     */
    private val appInForeground = AtomicBoolean(true) // 应用是否处在 Foreground

    /**
     * The lookup creates the session if it is missing, so callers can subscribe to state before
     * any connect happens.
     */
    override fun state(virtualDeviceId: String): StateFlow<PpcsSessionState> =
        sessionFor(virtualDeviceId).state

    override fun workMode(virtualDeviceId: String): StateFlow<PpcsWorkMode> =
        sessionFor(virtualDeviceId).workMode

    override fun cmdEvents(virtualDeviceId: String): Flow<PpcsTypedCmdEvent> =
        sessionFor(virtualDeviceId).cmdEvents.asSharedFlow() // 对来自底层独立事件链路透传的统一异步载荷

    /**
     * Connects without taking a lease, so refCount stays unchanged and lease release never closes
     * a session opened only here. The request is copied with the trimmed id so that lastRequest
     * and the reuse comparisons use the normalized form.
     */
    override suspend fun connect(request: PpcsSessionConnectRequest): PpcsSessionConnectResult {
        val normalizedDeviceId = request.virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        return session.lifecycleMutex.withLock {
            connectWithinLock(session, request.copy(virtualDeviceId = normalizedDeviceId), normalizedDeviceId)
        }
    }

    /**
     * Returns a lease on a connected session. StatusCheck requests branch to their own
     * health-check path. Other purposes either reuse the logged-in session, or open a new one when
     * nobody else holds it.
     */
    override suspend fun acquireSession(
        request: PpcsSessionConnectRequest,
        purpose: PpcsSessionPurpose,
    ): PpcsSessionAcquireResult {
        val normalizedDeviceId = request.virtualDeviceId.trim()
        val normalizedRequest = request.copy(virtualDeviceId = normalizedDeviceId)
        val session = sessionFor(normalizedDeviceId)
        return session.lifecycleMutex.withLock {
            if (purpose == PpcsSessionPurpose.StatusCheck) {
                return@withLock acquireStatusCheckSessionWithinLock(
                    session = session,
                    request = normalizedRequest,
                    deviceId = normalizedDeviceId,
                )
            }

            // 严禁在已有活跃租约的会话上直接执行替换登陆逻辑
            if (session.sessionId != null &&
                session.refCount > 0 &&
                !canReuseLoggedInSession(session, normalizedRequest)
            ) {
                // The existing session has holders and the request differs in password, lanSearch
                // or warm-reuse permission. Replacing it would cut those holders off, so the
                // acquire is refused.
                logger.w(
                    TAG,
                    "connect.replace.skip reason=activeLeases device=$normalizedDeviceId " +
                        "session=${session.sessionId} requestPurpose=$purpose " +
                        "refCount=${session.refCount} purposes=${session.activePurposesSummary()}",
                )
                // Offline with stage Local and conclusive = false reports a retryable local
                // refusal. The session and its published state are left exactly as they were.
                return@withLock PpcsSessionAcquireResult.Failure(
                    state = PpcsSessionState.Offline,
                    detail = PpcsSessionFailureDetail(
                        stage = PpcsSessionFailureStage.Local,
                        conclusive = false,
                    ),
                )
            }

            // connectWithinLock checks reuse again against the stored lastRequest. For example,
            // with the same password and lanSearch on a LoggedIn session it returns openedNew =
            // false without running loginDev.
            val connectResult = connectWithinLock(session, normalizedRequest, normalizedDeviceId)
            when (connectResult) {
                is PpcsSessionConnectResult.Failure -> {
                    PpcsSessionAcquireResult.Failure(
                        state = connectResult.state,
                        detail = connectResult.detail,
                    )
                }

                is PpcsSessionConnectResult.Success -> {
                    buildAcquireSuccess(
                        session = session,
                        deviceId = normalizedDeviceId,
                        purpose = purpose,
                        connectResult = connectResult,
                    )
                }
            }
        }
    }

    /**
     * With a logged-in session in place, it first sends a health-check login on that session.
     * Success reuses the session. Failure is either reported as is when business leases exist, or
     * ends in a conclusive state, or closes the session and falls through to a fresh connect.
     * Without a reusable session it goes straight to that fresh connect. The caller holds
     * lifecycleMutex.
     */
    private suspend fun acquireStatusCheckSessionWithinLock(
        session: ManagedSession,
        request: PpcsSessionConnectRequest,
        deviceId: String,
    ): PpcsSessionAcquireResult {
        if (hasReusableLoggedInSessionForStatusCheck(session)) {
            val hasActiveBusinessLease = hasActiveBusinessLease(session)
            // A business holder is present and the password or lanSearch differ. The session can
            // neither be checked with these credentials nor replaced, so the acquire fails
            // locally.
            if (hasActiveBusinessLease && !canReuseLoggedInSessionForStatusCheck(session, request)) {
                logger.w(
                    TAG,
                    "statusCheck.reuse.active.incompatible device=$deviceId " +
                        "session=${session.sessionId} purposes=${session.activePurposesSummary()}",
                )
                return PpcsSessionAcquireResult.Failure(
                    state = PpcsSessionState.Offline,
                    detail = PpcsSessionFailureDetail(stage = PpcsSessionFailureStage.Local, conclusive = false),
                )
            }
            // If the credentials differ and no business lease exists, this block is skipped and
            // the fresh connect below replaces the session.
            if (canReuseLoggedInSessionForStatusCheck(session, request)) {
                when (val healthCheckResult = performStatusHealthCheck(deviceId, request.password)) {
                    is StatusHealthCheckResult.Success -> {
                        logger.i(TAG, "statusCheck.health.ok device=$deviceId session=${session.sessionId}")
                        // loginDevExecuted is true because performStatusHealthCheck has just
                        // completed a login exchange on this session. openedNew stays false, so
                        // buildAcquireSuccess leaves statusCheckOwnedSessionId unchanged.
                        return buildAcquireSuccess(
                            session = session,
                            deviceId = deviceId,
                            purpose = PpcsSessionPurpose.StatusCheck,
                            connectResult = existingSessionSuccess(session, loginDevExecuted = true),
                        )
                    }

                    is StatusHealthCheckResult.Failure -> {
                        logger.w(
                            TAG,
                            "statusCheck.health.failed device=$deviceId session=${session.sessionId} " +
                                "state=${healthCheckResult.state} conclusive=${healthCheckResult.detail.conclusive} " +
                                "activeBusiness=$hasActiveBusinessLease",
                        )
                        // Closing the session here would take it away from the business holders,
                        // so the failure is only reported, and the session and its state stay
                        // untouched.
                        if (hasActiveBusinessLease) {
                            return PpcsSessionAcquireResult.Failure(
                                state = healthCheckResult.state,
                                detail = healthCheckResult.detail,
                            )
                        }
                        // Also drops every StatusCheck lease and all warm retention, because
                        // closeSession clears activeLeases and the TTL.
                        closeSession(session)
                        session.workMode.value = PpcsWorkMode.Unknown
                        // Only the result codes -1, 2 and -2 from performStatusHealthCheck are
                        // conclusive. A timeout, a blank password or any other code leads to a
                        // reconnect attempt.
                        if (healthCheckResult.detail.conclusive) {
                            // 确定性失败：写回终态，不再重连
                            session.state.value = healthCheckResult.state
                            return PpcsSessionAcquireResult.Failure(
                                state = healthCheckResult.state,
                                detail = healthCheckResult.detail,
                            )
                        }
                        logger.i(TAG, "statusCheck.health.retry device=$deviceId action=reconnect")
                        // Idle is published briefly before the fresh connect below changes it to
                        // Connecting.
                        session.state.value = PpcsSessionState.Idle
                    }
                }
            }
        }

        // allowWarmSessionReuse = false makes canReuseLoggedInSession return false. Unless the
        // policy or route check fails first, this path closes any existing session and opens a new
        // native one. lastRequest then stores this copy with reuse disabled.
        val connectResult = connectWithinLock(
            session = session,
            request = request.copy(allowWarmSessionReuse = false),
            deviceId = deviceId,
        )
        return when (connectResult) {
            is PpcsSessionConnectResult.Failure -> {
                PpcsSessionAcquireResult.Failure(
                    state = connectResult.state,
                    detail = connectResult.detail,
                )
            }

            is PpcsSessionConnectResult.Success -> {
                buildAcquireSuccess(
                    session = session,
                    deviceId = deviceId,
                    purpose = PpcsSessionPurpose.StatusCheck,
                    connectResult = connectResult,
                )
            }
        }
    }

    /**
     * The caller must hold session.lifecycleMutex. Every failure goes through fail, which closes
     * whatever was open and publishes the failure state, so a failed attempt never leaves a
     * half-open session behind.
     */
    private suspend fun connectWithinLock(
        session: ManagedSession,
        request: PpcsSessionConnectRequest,
        deviceId: String,
    ): PpcsSessionConnectResult {
        // Captured before the overwrite, because the reuse test must compare against the request
        // that produced the current session and not against the one just stored.
        val previousRequest = session.lastRequest
        session.lastRequest = request

        logger.i(TAG, "connect.start device=$deviceId parser=${session.parserId}")
        // 连接限制判断：获取真实设备号并调用拦截策略，命中则终止后续事务
        val realDeviceId = deviceIdMapper.virtualToReal(deviceId)
        // A non-null state from the policy blocks the attempt. fail then closes any open session
        // too, and conclusive follows isConclusiveFailureState for that state.
        connectRestrictionPolicy.resolve(
            virtualDeviceId = deviceId,
            realDeviceId = realDeviceId,
        )?.let { blockedState ->
            return fail(
                session = session,
                state = blockedState,
                logMessage = "connect.restricted device=$deviceId real=$realDeviceId state=$blockedState",
                detail = PpcsSessionFailureDetail(
                    stage = PpcsSessionFailureStage.Local,
                    conclusive = blockedState.isConclusiveFailureState(),
                ),
            )
        }
        // 判断路由方案，构建 Route 合法后执行底层原生拨号
        val isMykjDevice = realDeviceId.isNotBlank() && deviceIdMapper.isMykjPlatform(realDeviceId)
        // This value and isMykjDevice feed only the log line below. The route itself is chosen by
        // PpcsRouteResolver.resolve.
        val mykjForbidden = isMykjDevice && PpcsRouteResolver.isMykjForbiddenForDebug(oemId)
        logger.i(
            TAG,
            "connect.route.inspect device=$deviceId real=$realDeviceId isMykj=$isMykjDevice forbiddenMykj=$mykjForbidden lanSearch=${request.lanSearch.toInt()}",
        )
        val route = PpcsRouteResolver.resolve(
            deviceId = deviceId,
            deviceIdMapper = deviceIdMapper,
            lanSearch = request.lanSearch,
            oemId = oemId,
        )
        // A null route ends as InvalidId with conclusive = true and, like every fail path, closes
        // the previous session.
        if (route == null) {
            return fail(
                session = session,
                state = PpcsSessionState.InvalidId,
                logMessage = "connect.route.invalid device=$deviceId real=$realDeviceId isMykj=$isMykjDevice forbiddenMykj=$mykjForbidden",
                detail = PpcsSessionFailureDetail(stage = PpcsSessionFailureStage.Local, conclusive = true),
            )
        }
        logger.i(TAG, "connect.route.selected device=$deviceId route=${route::class.java.simpleName}")

        // 判断是否能够复用现有连接与 LoggedIn 状态，避免重复口令身份验证
        if (canReuseLoggedInSession(session, request, previousRequest)) {
            // 暂停待关闭的 Warm 计时器
            if (session.warmIdleTtlMs != null) {
                pauseWarmRetention(session, deviceId, reason = "connect.reuse")
            }
            logger.i(
                TAG,
                "connect.reuse device=$deviceId session=${requireNotNull(session.sessionId)} workMode=${session.workMode.value}",
            )
            // Nothing is installed or started on this path, and no post-login action runs. The
            // caller gets the stored id, work mode and login response.
            return PpcsSessionConnectResult.Success(
                sessionId = requireNotNull(session.sessionId),
                workMode = session.workMode.value,
                loginResponse = requireNotNull(session.loginResponse),
                openedNew = false,
            )  // Reuse 场景不执行 LoginDev
        }

        // 若原先存在非对口 Session，需释放老连接和 CmdBus 通信总线
        if (session.sessionId != null) {
            logger.w(TAG, "connect.replace device=$deviceId oldSession=${session.sessionId}")
            // Releases the old bridges, bus, native session and all leases before opening the new
            // session.
            closeSession(session)
        }

        // Published before the blocking open, so observers see Connecting for the whole duration
        // of the dial.
        session.state.value = PpcsSessionState.Connecting
        // 通过底层 Connector 调动 OPEN 指令，切换到阻塞调度器调用以防 UI 阻塞
        val sessionId = withContext(blockingDispatcher) { connector.open(route) }
        // Any negative value is an error code that PpcsSessionErrorMapper turns into a state and
        // detail. Zero counts as a valid session id.
        if (sessionId < 0) {
            val mappedFailure = PpcsSessionErrorMapper.mapConnectFailure(sessionId)
            return fail(
                session = session,
                state = mappedFailure.state,
                logMessage = "connect.open.failed device=$deviceId code=$sessionId",
                detail = mappedFailure.detail,
            )
        }

        // Stored before any later step can fail, so that failAndClose finds the id and passes it
        // to connector.close.
        session.sessionId = sessionId
        session.route = route
        session.state.value = PpcsSessionState.Connected
        logger.i(TAG, "connect.open.success device=$deviceId session=$sessionId route=${route::class.java.simpleName}")
        // The bus is installed before loginDev runs. Neither bridge starts until login has
        // succeeded.
        installCmdBus(session, deviceId, sessionId)

        // 调用底层应用口令完成登陆验证授权交互
        val loginRequest = buildLoginRequest(request.password)
        // The current timezone offset in hours is sent along with the password in the login
        // exchange.
        val tzHours = TimeUtil.currentTimezoneOffsetHours()
        val loginResult = loginDev(this, deviceId, loginRequest, tzHours)
        // Every non-Success typed result, for example a timeout, becomes null and ends as a
        // non-conclusive Offline at stage LoginDev.
        val loginResponse = (loginResult as? PpcsTypedCommandResult.Success)?.value
        if (loginResponse == null) {
            return failAndClose(
                session = session,
                state = PpcsSessionState.Offline,
                logMessage = "connect.login.timeout device=$deviceId session=$sessionId",
                detail = PpcsSessionFailureDetail(stage = PpcsSessionFailureStage.LoginDev, conclusive = false),
            )
        }

        // Only 0 continues. -1, 2 and -2 are conclusive and map to PasswordError, Denied and
        // ConnectOver. Any other value, such as 5, becomes a non-conclusive Offline with rawCode
        // 5. Every branch closes the freshly opened session.
        when (loginResponse.result) {
            0 -> Unit
            -1 -> return failAndClose(
                session = session,
                state = PpcsSessionState.PasswordError,
                logMessage = "connect.login.failed device=$deviceId session=$sessionId result=-1",
                detail = loginFailureDetail(-1, true),
            )

            2 -> return failAndClose(
                session = session,
                state = PpcsSessionState.Denied,
                logMessage = "connect.login.failed device=$deviceId session=$sessionId result=2",
                detail = loginFailureDetail(2, true),
            )

            -2 -> return failAndClose(
                session = session,
                state = PpcsSessionState.ConnectOver,
                logMessage = "connect.login.failed device=$deviceId session=$sessionId result=-2",
                detail = loginFailureDetail(-2, true),
            )

            else -> return failAndClose(
                session = session,
                state = PpcsSessionState.Offline,
                logMessage = "connect.login.failed device=$deviceId session=$sessionId result=${loginResponse.result}",
                detail = loginFailureDetail(loginResponse.result, false),
            )
        }

        // 在阻塞调度器上解析设备工作模式
        val workMode = withContext(blockingDispatcher) {
            // Uses the lanSearch value of the resolved route rather than the one in the request.
            workModeResolver.resolve(sessionId, route.lanSearch)
        }

        // 注册并启动设备上行事件转发协程
        startCmdEventsBridge(session)
        // Stored before LoggedIn is published, so anything that sees LoggedIn also finds
        // sessionId, loginResponse and workMode filled in, which the reuse checks rely on.
        session.loginResponse = loginResponse
        session.workMode.value = workMode
        session.state.value = PpcsSessionState.LoggedIn
        // 启动命令总线传输桥接
        val bus = requireNotNull(session.cmdBus)
        startCmdBusTransportBridge(session, bus, deviceId, sessionId)
        logger.i(TAG, "connect.login.success device=$deviceId session=$sessionId workMode=$workMode")
        // Runs after LoggedIn is published and while the lock is still held. purpose = null marks
        // a plain connect and is logged as Connect. Exceptions from the action are swallowed, so
        // they never undo a successful login.
        runPostLoginAction(
            deviceId = deviceId,
            password = request.password,
            session = session,
            purpose = null,
            openedNew = true,
            loginResponse = loginResponse,
        )
        return PpcsSessionConnectResult.Success(
            sessionId = sessionId,
            workMode = workMode,
            loginResponse = loginResponse,
            openedNew = true,
            loginDevExecuted = true,  // 首次建连完成 LoginDev 后，标记 loginDevExecuted=true
        )
    }

    /**
     * Replays lastRequest. With none stored, it returns a Failure that carries the current state
     * and changes nothing. Because the state is set to Reconnecting first, canReuseLoggedInSession
     * sees a state other than LoggedIn, so an existing session is always closed and reopened,
     * unless the policy or route check fails.
     */
    override suspend fun reconnect(virtualDeviceId: String): PpcsSessionConnectResult {
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        return session.lifecycleMutex.withLock {
            val request = session.lastRequest?.copy(virtualDeviceId = normalizedDeviceId)
                ?: return@withLock PpcsSessionConnectResult.Failure(state = session.state.value)

            logger.i(TAG, "reconnect.start device=$normalizedDeviceId state=${session.state.value}")
            session.state.value = PpcsSessionState.Reconnecting
            connectWithinLock(session, request, normalizedDeviceId)
        }
    }

    /**
     * Closes regardless of outstanding leases. Those leases lose their entries, so their later
     * close() calls are ignored.
     */
    override suspend fun disconnect(virtualDeviceId: String) {
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        session.lifecycleMutex.withLock {
            logger.i(TAG, "disconnect.start device=$normalizedDeviceId session=${session.sessionId}")
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
            logger.i(TAG, "disconnect.complete device=$normalizedDeviceId")
        }
    }

    /**
     * Returns true only when it actually closed a session. Leased sessions and sessions without a
     * native id are left alone and yield false.
     */
    override suspend fun disconnectIfIdle(virtualDeviceId: String): Boolean {
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        return session.lifecycleMutex.withLock {
            val sessionId = session.sessionId
            if (session.refCount > 0) {
                logger.d(
                    TAG,
                    "disconnectIfIdle.skip reason=activeLeases device=$normalizedDeviceId " +
                        "session=${sessionId ?: "-"} refCount=${session.refCount} purposes=${session.activePurposesSummary()}",
                )
                return@withLock false
            }
            if (sessionId == null) {
                logger.d(TAG, "disconnectIfIdle.skip reason=noSession device=$normalizedDeviceId")
                return@withLock false
            }
            logger.i(TAG, "disconnectIfIdle.start device=$normalizedDeviceId session=$sessionId")
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
            logger.i(TAG, "disconnectIfIdle.complete device=$normalizedDeviceId session=$sessionId")
            true
        }
    }

    /**
     * Only a LoggedIn session with a native id records the TTL. In the foreground the TTL is
     * stored but the timer stays paused and the device leaves the LRU. onAppMovedToBackground arms
     * it later.
     */
    override suspend fun retainWarmSession(
        virtualDeviceId: String,
        ttlMs: Long,
    ) {
        if (!warmSessionsEnabled) {
            logger.d(TAG, "warmSession.retain.skipped reason=disabled device=${virtualDeviceId.trim()}")
            return
        }
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        session.lifecycleMutex.withLock {
            val sessionId = session.sessionId
            if (sessionId == null || session.state.value != PpcsSessionState.LoggedIn) {
                logger.d(
                    TAG,
                    "warmSession.retain.skipped device=$normalizedDeviceId state=${session.state.value.toLogLabel()} session=${sessionId ?: "-"}",
                )
                // This bare return leaves retainWarmSession itself. withLock is inline, so the
                // mutex is still released.
                return
            }

            session.warmIdleTtlMs = ttlMs
            if (appInForeground.get()) {
                pauseWarmRetention(session, normalizedDeviceId, reason = "retain.foreground")
                logger.d(
                    TAG,
                    "warmSession.retain.defer device=$normalizedDeviceId session=$sessionId ttlMs=$ttlMs reason=appForeground",
                )
                return
            }
            armWarmRetention(session, normalizedDeviceId, ttlMs, source = WarmRetentionSource.Explicit)
        }
    }

    override fun warmSessionsEnabled(): Boolean = warmSessionsEnabled

    /**
     * The flag is set before the per-session pauses, so retention requested from now on is
     * deferred. Each launch starts undispatched on the calling thread, so sessions whose mutex is
     * free are paused before this function returns, while contended ones wait for their lock.
     */
    override fun onAppMovedToForeground() {
        appInForeground.set(true)
        sessionSnapshot().forEach { (deviceId, session) ->
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // 前台期间暂停 Warm 回收计时
                session.lifecycleMutex.withLock {
                    if (session.warmIdleTtlMs != null) {
                        pauseWarmRetention(session, deviceId, reason = "appForeground")
                    }
                }
            }
        }
        // The size is read right after the launches. Sessions still waiting for their mutex may
        // not have been removed from the LRU yet.
        logger.i(TAG, "warmSession.appForeground size=${warmSessionSize()}")
    }

    /**
     * Only sessions that have a TTL, a native id and the LoggedIn state are armed. Those are
     * re-armed with the full stored TTL, not with any time left over.
     */
    override fun onAppMovedToBackground() {
        appInForeground.set(false)
        sessionSnapshot().forEach { (deviceId, session) ->
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // 进入后台后按已配置的 TTL 重新启动 Warm 回收计时
                session.lifecycleMutex.withLock {
                    val ttlMs = session.warmIdleTtlMs
                    if (ttlMs != null &&
                        session.sessionId != null &&
                        session.state.value == PpcsSessionState.LoggedIn
                    ) {
                        armWarmRetention(session, deviceId, ttlMs, source = WarmRetentionSource.Explicit)
                    }
                }
            }
        }
        logger.i(TAG, "warmSession.appBackground")
    }

    /**
     * Works from a snapshot of the LRU. Paused sessions were removed from it, so in the foreground
     * only devices still armed are released. Each close runs in its own undispatched coroutine
     * under that device's mutex.
     */
    override fun releaseWarmSessions(reason: String) {
        if (!warmSessionsEnabled) {
            logger.d(TAG, "warmSession.release.skipped reason=disabled request=$reason")
            return
        }
        val deviceIds = synchronized(warmSessionLruLock) {
            warmSessionLru.keys.toList()
        }
        if (deviceIds.isEmpty()) {
            logger.d(TAG, "warmSession.release.skipped reason=$reason size=0")
            return
        }

        logger.i(TAG, "warmSession.release.start reason=$reason size=${deviceIds.size}")
        deviceIds.forEach { deviceId ->
            val session = sessionFor(deviceId)
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                session.lifecycleMutex.withLock {
                    // 仍有活跃租约的会话只清除 Warm 保留，不关闭
                    if (session.sessionId == null || session.refCount > 0) {
                        // disable = false keeps warmIdleTtlMs, so the session can be armed again
                        // when its leases are released.
                        clearWarmRetention(session, deviceId, disable = false)
                        return@withLock
                    }
                    logger.i(TAG, "warmSession.release device=$deviceId session=${session.sessionId} reason=$reason")
                    closeSession(session)
                    session.workMode.value = PpcsWorkMode.Unknown
                    session.state.value = PpcsSessionState.Idle
                }
            }
        }
        // Logged once all launches have started. Sessions waiting for a contended mutex may close
        // after this line.
        logger.i(TAG, "warmSession.release.complete reason=$reason")
    }

    /**
     * Does not take lifecycleMutex. The session is resolved from the trimmed id in the request and
     * used as it stands at call time.
     */
    override suspend fun sendCommand(request: PpcsCommandRequest): PpcsCommandResult {
        val virtualDeviceId = request.virtualDeviceId.trim()
        val session = sessionFor(virtualDeviceId)
        return sendCommandOnSession(session, request.copy(virtualDeviceId = virtualDeviceId))
    }

    /**
     * Trims again, so callers that pass an untrimmed id still share one record. For example,
     * "cam1" gets parserId "cam1-session", and a blank id is keyed as "" with parserId
     * "unknown-session".
     */
    private fun sessionFor(virtualDeviceId: String): ManagedSession {
        val normalizedDeviceId = virtualDeviceId.trim()
        synchronized(sessionsLock) {
            // 若设备会话实例不存在，则按设备 ID 创建
            return sessions.getOrPut(normalizedDeviceId) {
                ManagedSession(parserId = "${normalizedDeviceId.ifBlank { "unknown" }}-session")
            }
        }
    }

    /**
     * Shared exit for every failed connect. It logs, closes everything on the session, resets the
     * work mode and publishes the given state, so the returned Failure and the observed state
     * match.
     */
    private fun fail(
        session: ManagedSession,
        state: PpcsSessionState,
        logMessage: String,
        detail: PpcsSessionFailureDetail? = null,
    ): PpcsSessionConnectResult.Failure {
        logger.w(TAG, logMessage)
        closeSession(session)
        session.workMode.value = PpcsWorkMode.Unknown
        session.state.value = state
        return PpcsSessionConnectResult.Failure(state = state, detail = detail)
    }

    /**
     * Has the same effect as fail, which already closes the session.
     */
    private fun failAndClose(
        session: ManagedSession,
        state: PpcsSessionState,
        logMessage: String,
        detail: PpcsSessionFailureDetail? = null,
    ): PpcsSessionConnectResult.Failure =
        fail(session, state, logMessage, detail)

    private fun buildLoginRequest(
        password: String,
    ): PpcsLoginDevRequest =
        PpcsLoginDevRequest(
            password = password,
        )

    /**
     * True only when warm reuse is allowed, a request was stored earlier, the session is LoggedIn
     * with an id and a login response, and both password and lanSearch match. For example, a
     * different password always forces a fresh open and a new login.
     */
    private fun canReuseLoggedInSession(
        session: ManagedSession,
        request: PpcsSessionConnectRequest,
        previousRequest: PpcsSessionConnectRequest? = session.lastRequest,
    ): Boolean {
        if (!request.allowWarmSessionReuse) {
            return false
        }
        val lastRequest = previousRequest ?: return false
        return session.sessionId != null &&
            session.state.value == PpcsSessionState.LoggedIn &&
            session.loginResponse != null &&
            lastRequest.password == request.password &&
            lastRequest.lanSearch == request.lanSearch
    }

    /**
     * Unlike canReuseLoggedInSession, this ignores allowWarmSessionReuse. StatusCheck compares
     * only the credentials and lanSearch against lastRequest.
     */
    private fun canReuseLoggedInSessionForStatusCheck(
        session: ManagedSession,
        request: PpcsSessionConnectRequest,
    ): Boolean {
        val lastRequest = session.lastRequest ?: return false
        return hasReusableLoggedInSessionForStatusCheck(session) &&
            lastRequest.password == request.password &&
            lastRequest.lanSearch == request.lanSearch
    }

    /**
     * Checks the session state alone, without looking at any request.
     */
    private fun hasReusableLoggedInSessionForStatusCheck(session: ManagedSession): Boolean =
        session.sessionId != null &&
            session.state.value == PpcsSessionState.LoggedIn &&
            session.loginResponse != null

    /**
     * Any lease whose purpose is not StatusCheck counts as business use.
     */
    private fun hasActiveBusinessLease(session: ManagedSession): Boolean =
        session.activeLeases.values.any { purpose ->
            purpose != PpcsSessionPurpose.StatusCheck
        }

    /**
     * Sends a health-check login on the existing session without closing it. The caller decides
     * what happens on failure. A blank password fails at once as a non-conclusive Offline without
     * contacting the device. The codes map as in connectWithinLock, but with stage HealthCheck.
     */
    private suspend fun performStatusHealthCheck(
        deviceId: String,
        password: String,
    ): StatusHealthCheckResult {
        // deviceId has already been trimmed by the caller, so this returns the very session the
        // caller holds the lock for.
        val session = sessionFor(deviceId)
        if (password.isBlank()) {
            return StatusHealthCheckResult.Failure(
                state = PpcsSessionState.Offline,
                detail = PpcsSessionFailureDetail(stage = PpcsSessionFailureStage.Local, conclusive = false),
            )
        }

        val loginResponse = healthCheckLoginDev(
            this,
            deviceId,
            buildLoginRequest(password),
            TimeUtil.currentTimezoneOffsetHours(),
        ).let { result ->
            (result as? com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult.Success)?.value
        } ?: return StatusHealthCheckResult.Failure(
            state = PpcsSessionState.Offline,
            detail = PpcsSessionFailureDetail(stage = PpcsSessionFailureStage.HealthCheck, conclusive = false),
        )

        when (loginResponse.result) {
            0 -> {
                // Refreshes the stored response, so later reuse and the lease report what the
                // device has just returned.
                session.loginResponse = loginResponse
                runPostLoginAction(
                    deviceId = deviceId,
                    password = password,
                    session = session,
                    purpose = PpcsSessionPurpose.StatusCheck,
                    openedNew = false,
                    loginResponse = loginResponse,
                )
                return StatusHealthCheckResult.Success
            }

            -1 -> return healthCheckFailure(
                state = PpcsSessionState.PasswordError,
                rawCode = -1,
                conclusive = true,
            )

            2 -> return healthCheckFailure(
                state = PpcsSessionState.Denied,
                rawCode = 2,
                conclusive = true,
            )

            -2 -> return healthCheckFailure(
                state = PpcsSessionState.ConnectOver,
                rawCode = -2,
                conclusive = true,
            )

            else -> return healthCheckFailure(
                state = PpcsSessionState.Offline,
                rawCode = loginResponse.result,
                conclusive = false,
            )
        }
    }

    /**
     * Records the raw device code next to the mapped state, so callers can tell apart different
     * causes that share the same state.
     */
    private fun healthCheckFailure(
        state: PpcsSessionState,
        rawCode: Int,
        conclusive: Boolean,
    ): StatusHealthCheckResult.Failure =
        StatusHealthCheckResult.Failure(
            state = state,
            detail = PpcsSessionFailureDetail(
                stage = PpcsSessionFailureStage.HealthCheck,
                rawCode = rawCode,
                conclusive = conclusive,
            ),
        )

    /**
     * Same shape as healthCheckFailure, but with stage LoginDev, for results of the first login
     * after open.
     */
    private fun loginFailureDetail(
        rawCode: Int,
        conclusive: Boolean,
    ): PpcsSessionFailureDetail =
        PpcsSessionFailureDetail(
            stage = PpcsSessionFailureStage.LoginDev,
            rawCode = rawCode,
            conclusive = conclusive,
        )

    /**
     * requireNotNull throws if the session has no id or no response. The only caller invokes it
     * after hasReusableLoggedInSessionForStatusCheck has confirmed both.
     */
    private fun existingSessionSuccess(
        session: ManagedSession,
        loginDevExecuted: Boolean = false,
    ): PpcsSessionConnectResult.Success =
        PpcsSessionConnectResult.Success(
            sessionId = requireNotNull(session.sessionId),
            workMode = session.workMode.value,
            loginResponse = requireNotNull(session.loginResponse),
            openedNew = false,
            loginDevExecuted = loginDevExecuted,
        )

    /**
     * Does nothing without an action or a native id. The sendCommand lambda is bound to this
     * ManagedSession, so commands from the action go to the session that has just logged in. Any
     * throwable is logged and swallowed.
     */
    private suspend fun runPostLoginAction(
        deviceId: String,
        password: String,
        session: ManagedSession,
        purpose: PpcsSessionPurpose?,
        openedNew: Boolean,
        loginResponse: PpcsLoginDevResponse,
    ) {
        val action = postLoginAction ?: return
        val sessionId = session.sessionId ?: return
        try {
            action.onLoginDevSuccess(
                PpcsSessionPostLoginContext(
                    virtualDeviceId = deviceId,
                    password = password,
                    sessionId = sessionId,
                    purpose = purpose,
                    openedNew = openedNew,
                    loginResponse = loginResponse,
                    sendCommand = { request -> sendCommandOnSession(session, request) },
                ),
            )
        } catch (throwable: Throwable) {
            logger.w(
                TAG,
                "postLoginAction.failed device=$deviceId session=$sessionId purpose=${purpose ?: "Connect"} " +
                    "openedNew=$openedNew",
                throwable,
            )
        }
    }

    /**
     * Pauses the warm timer for the duration of the command, then re-arms it with the same TTL. A
     * blank waitForCmd means fire-and-forget: send returning true gives Success with an empty
     * response, and false gives Timeout. Otherwise execute waits for a reply text, and null
     * becomes Timeout.
     */
    private suspend fun sendCommandOnSession(
        session: ManagedSession,
        request: PpcsCommandRequest,
    ): PpcsCommandResult {
        val virtualDeviceId = request.virtualDeviceId.trim()
        val sessionId = session.sessionId
        if (sessionId == null) {
            logger.w(TAG, "command.notConnected device=$virtualDeviceId waitFor=${request.waitForCmd}")
            return PpcsCommandResult.NotConnected
        }
        // Captured before the command runs, so re-arming afterwards depends on whether retention
        // was active when the command started.
        val warmIdleTtlMs = session.warmIdleTtlMs
        if (warmIdleTtlMs != null) {
            pauseWarmRetention(session, virtualDeviceId, reason = "command")
        }
        val cmdBus = session.cmdBus
        val response = if (request.waitForCmd.isNullOrBlank()) {
            logger.d(TAG, "command.dispatch device=$virtualDeviceId session=$sessionId waitFor=-")
            if (cmdBus == null) {
                logger.w(TAG, "command.noCmdBus device=$virtualDeviceId session=$sessionId waitFor=-")
                PpcsCommandResult.Timeout
            } else {
                val accepted = cmdBus.send(request)
                if (accepted) {
                    PpcsCommandResult.Success(PpcsCommandResponse())
                } else {
                    PpcsCommandResult.Timeout
                }
            }
        } else {
            logger.d(
                TAG,
                "command.dispatch device=$virtualDeviceId session=$sessionId waitFor=${request.waitForCmd}",
            )
            val responseText = if (cmdBus == null) {
                logger.w(
                    TAG,
                    "command.noCmdBus device=$virtualDeviceId session=$sessionId waitFor=${request.waitForCmd}",
                )
                null
            } else {
                cmdBus.execute(request)
            }
            if (responseText != null) {
                PpcsCommandResult.Success(responseText)
            } else {
                PpcsCommandResult.Timeout
            }
        }
        // Compares with the captured id, so no timer is armed if the session was closed or
        // replaced while the command ran.
        if (warmIdleTtlMs != null &&
            session.sessionId == sessionId &&
            session.state.value == PpcsSessionState.LoggedIn
        ) {
            if (appInForeground.get()) {
                // The TTL stays stored but nothing is armed. The next move to the background arms
                // it.
                session.warmIdleTtlMs = warmIdleTtlMs
                logger.d(
                    TAG,
                    "warmSession.extend.defer device=$virtualDeviceId session=$sessionId ttlMs=$warmIdleTtlMs reason=appForeground",
                )
                return response
            }
            // The Command source only changes the log to a debug-level extend message.
            armWarmRetention(session, virtualDeviceId, warmIdleTtlMs, source = WarmRetentionSource.Command)
        }
        return response
    }

    /**
     * Updates ownership before issuing the lease. For example, a StatusCheck acquire that opens
     * session 7 sets statusCheckOwnedSessionId to 7. A later business acquire of 7 moves ownership
     * and, when warm sessions are enabled and no TTL is set, gives it the default TTL. A
     * StatusCheck reuse with openedNew = false changes neither owner.
     */
    private fun buildAcquireSuccess(
        session: ManagedSession,
        deviceId: String,
        purpose: PpcsSessionPurpose,
        connectResult: PpcsSessionConnectResult.Success,
    ): PpcsSessionAcquireResult.Success {
        // A new holder arrived within the handoff window, so the pending close is cancelled.
        session.statusCheckHandoffCloseJob?.cancel()
        session.statusCheckHandoffCloseJob = null
        if (purpose == PpcsSessionPurpose.StatusCheck && connectResult.openedNew) {
            session.statusCheckOwnedSessionId = connectResult.sessionId
        } else if (purpose != PpcsSessionPurpose.StatusCheck) {
            session.businessOwnedSessionId = connectResult.sessionId
            if (session.statusCheckOwnedSessionId == connectResult.sessionId) {
                session.statusCheckOwnedSessionId = null
                if (session.warmIdleTtlMs == null) {
                    session.warmIdleTtlMs = defaultIdleKeepAliveTtlMs()
                }
                logger.i(
                    TAG,
                    "statusCheck.ownership.transferred device=$deviceId session=${connectResult.sessionId} purpose=$purpose",
                )
            }
        }
        // The lease id becomes the map key, so releaseLease removes exactly this entry, even when
        // several leases share a purpose.
        val leaseId = ++session.nextLeaseId
        session.activeLeases[leaseId] = purpose
        session.refCount = session.activeLeases.size
        logger.i(
            TAG,
            "lease.acquire device=$deviceId session=${connectResult.sessionId} purpose=$purpose " +
                "openedNew=${connectResult.openedNew} refCount=${session.refCount} " +
                "purposes=${session.activePurposesSummary()}",
        )
        return PpcsSessionAcquireResult.Success(
            lease = ManagedSessionLease(
                virtualDeviceId = deviceId,
                sessionId = connectResult.sessionId,
                purpose = purpose,
                workMode = connectResult.workMode,
                loginResponse = connectResult.loginResponse,
                openedNew = connectResult.openedNew,
                loginDevExecuted = connectResult.loginDevExecuted,
                leaseId = leaseId,
            ),
        )
    }

    /**
     * An inner class, so close() can reach releaseLease. The released flag makes close idempotent
     * per lease object.
     */
    private inner class ManagedSessionLease(
        override val virtualDeviceId: String,
        override val sessionId: Int,
        override val purpose: PpcsSessionPurpose,
        override val workMode: PpcsWorkMode,
        override val loginResponse: PpcsLoginDevResponse,
        override val openedNew: Boolean,
        override val loginDevExecuted: Boolean,
        val leaseId: Long,
    ) : PpcsSessionLease {
        private val released = AtomicBoolean(false)

        /**
         * Only the first caller sees true. Later close() calls return before taking the mutex.
         */
        fun tryMarkReleased(): Boolean = released.compareAndSet(false, true)

        override suspend fun close() {
            releaseLease(this)
        }

        /**
         * Routes through the manager's sendCommand, which looks up the session from the command's
         * own virtualDeviceId.
         */
        override suspend fun sendCommand(command: PpcsCommandRequest): PpcsCommandResult =
            this@PpcsSessionManagerImpl.sendCommand(command)
    }

    /**
     * Tears down any previous bridges and bus before creating a new one, so at most one bus is
     * attached to the record.
     */
    private fun installCmdBus(session: ManagedSession, virtualDeviceId: String, sessionId: Int) {
        session.cmdEventsBridgeJob?.cancel()
        session.cmdEventsBridgeJob = null
        session.cmdBusTransportBridgeJob?.cancel()
        session.cmdBusTransportBridgeJob = null
        session.cmdBus?.close()
        session.cmdBus = null

        session.cmdBus = cmdBusFactory.create(
            virtualDeviceId = virtualDeviceId,
            sessionId = sessionId,
            parserId = session.parserId,
        )
        logger.i(TAG, "cmdBus.attach device=$virtualDeviceId session=$sessionId parser=${session.parserId}")
    }

    /**
     * Idempotent while the job exists, and does nothing when no bus is attached.
     */
    private fun startCmdEventsBridge(session: ManagedSession) {
        if (session.cmdEventsBridgeJob != null) {
            return
        }
        val bus = session.cmdBus ?: return
        // Launched in the manager scope. closeSession and installCmdBus cancel it.
        session.cmdEventsBridgeJob = scope.launch {
            // 将命令总线上报的事件转发到会话事件流
            bus.events.collect { event ->
                session.cmdEvents.emit(event)
            }
        }
    }

    private fun startCmdBusTransportBridge(
        session: ManagedSession,
        bus: PpcsSessionCmdBus,
        virtualDeviceId: String,
        sessionId: Int,
    ) {
        // Runs outside lifecycleMutex. closeSessionOnTransportEnd is reached only after
        // runTransport returns.
        session.cmdBusTransportBridgeJob = scope.launch {
            bus.runTransport(commandExecutor, sessionId)
            closeSessionOnTransportEnd(this@PpcsSessionManagerImpl, session, virtualDeviceId, bus)
        }
    }

    /**
     * Callers hold lifecycleMutex. The order is: cancel the handoff, clear the warm state, stop
     * both bridges, close the bus, then close the native id through the connector. Leases and
     * ownership are reset last. state and workMode are left for the caller to publish.
     */
    internal fun closeSession(session: ManagedSession) {
        session.statusCheckHandoffCloseJob?.cancel()
        session.statusCheckHandoffCloseJob = null
        // Uses the default deviceId taken from lastRequest to drop the device from the LRU.
        // disable = true also forgets the TTL.
        clearWarmRetention(session, disable = true)
        session.cmdEventsBridgeJob?.cancel()
        session.cmdEventsBridgeJob = null
        session.cmdBusTransportBridgeJob?.cancel()
        session.cmdBusTransportBridgeJob = null
        session.cmdBus?.close()
        session.cmdBus = null
        // connector.close runs on the caller's dispatcher, not on blockingDispatcher.
        session.sessionId?.let { connector.close(it) }
        session.sessionId = null
        session.loginResponse = null
        session.route = null
        session.statusCheckOwnedSessionId = null
        session.businessOwnedSessionId = null
        // Leases still held by callers lose their entries here, so their later release takes the
        // ignored branch.
        session.activeLeases.clear()
        session.refCount = 0
    }

    /**
     * Decides what the last release means. A status-check-owned session is closed after a handoff
     * window. A StatusCheck release on a session not owned by business stays open, warm if a TTL
     * exists. Any other release keeps the session warm for the stored or default TTL, or closes it
     * when warm sessions are disabled.
     */
    private suspend fun releaseLease(lease: ManagedSessionLease) {
        if (!lease.tryMarkReleased()) {
            return
        }
        val normalizedDeviceId = lease.virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        session.lifecycleMutex.withLock {
            // Null when closeSession cleared the map after this lease was issued, for example
            // after disconnect or a replacing connect.
            val purpose = session.activeLeases.remove(lease.leaseId)
            if (purpose == null) {
                logger.d(
                    TAG,
                    "lease.release.ignored device=$normalizedDeviceId session=${lease.sessionId} purpose=${lease.purpose}",
                )
                // Like the other bare returns in this block, this leaves releaseLease, and the
                // inline withLock still unlocks.
                return
            }
            session.refCount = session.activeLeases.size
            logger.i(
                TAG,
                "lease.release device=$normalizedDeviceId session=${lease.sessionId} purpose=$purpose " +
                    "refCount=${session.refCount} purposes=${session.activePurposesSummary()}",
            )
            // Other holders remain, so nothing more happens.
            if (session.refCount > 0) {
                return
            }
            if (session.statusCheckOwnedSessionId == session.sessionId) {
                logger.i(
                    TAG,
                    "lease.release.handoff device=$normalizedDeviceId session=${lease.sessionId} " +
                        "reason=statusCheckOwnedSessionComplete",
                )
                // The StatusCheck that opened this session is done and nobody took it over. The
                // session closes after STATUS_CHECK_HANDOFF_WINDOW_MS unless an acquire cancels
                // that close first.
                scheduleStatusCheckHandoffClose(
                    session = session,
                    deviceId = normalizedDeviceId,
                    sessionId = lease.sessionId,
                )
                return
            }
            // A StatusCheck reused a session that neither business nor a StatusCheck opened, for
            // example one from connect(). It stays open for its current owner and is timed only if
            // a TTL was already set.
            if (purpose == PpcsSessionPurpose.StatusCheck &&
                session.businessOwnedSessionId != session.sessionId
            ) {
                val ttlMs = session.warmIdleTtlMs
                if (ttlMs != null &&
                    session.sessionId == lease.sessionId &&
                    session.state.value == PpcsSessionState.LoggedIn
                ) {
                    keepWarmSessionAfterRelease(
                        session = session,
                        deviceId = normalizedDeviceId,
                        sessionId = lease.sessionId,
                        purpose = purpose,
                        ttlMs = ttlMs,
                    )
                    return
                }
                logger.d(
                    TAG,
                    "lease.release.preserve device=$normalizedDeviceId session=${lease.sessionId} " +
                        "reason=statusCheckReuse",
                )
                return
            }
            // The default TTL is null only when warm sessions are disabled, and then the close
            // path below runs.
            val ttlMs = session.warmIdleTtlMs ?: defaultIdleKeepAliveTtlMs()
            if (ttlMs != null &&
                session.sessionId == lease.sessionId &&
                session.state.value == PpcsSessionState.LoggedIn
            ) {
                keepWarmSessionAfterRelease(
                    session = session,
                    deviceId = normalizedDeviceId,
                    sessionId = lease.sessionId,
                    purpose = purpose,
                    ttlMs = ttlMs,
                )
                return
            }
            // The native session is already gone, so only the idle state is published.
            if (session.sessionId == null) {
                session.workMode.value = PpcsWorkMode.Unknown
                session.state.value = PpcsSessionState.Idle
                return
            }
            logger.i(
                TAG,
                "lease.release.disconnect device=$normalizedDeviceId session=${lease.sessionId} reason=refCountZero",
            )
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
        }
    }

    /**
     * Replaces any earlier pending close. For example, releasing session 7 at time t closes it at
     * t + 1000 ms if it is still session 7 and unleased at that point.
     */
    private fun scheduleStatusCheckHandoffClose(
        session: ManagedSession,
        deviceId: String,
        sessionId: Int,
    ) {
        session.statusCheckHandoffCloseJob?.cancel()
        session.statusCheckHandoffCloseJob = scope.launch {
            // 交接窗口内无人接管则关闭状态检查自建的会话
            delay(STATUS_CHECK_HANDOFF_WINDOW_MS)
            session.lifecycleMutex.withLock {
                // Skips the close if the session was replaced or re-leased during the window.
                if (session.sessionId != sessionId || session.refCount > 0) {
                    return@withLock
                }
                // Cleared first, so that closeSession does not cancel this very job.
                session.statusCheckHandoffCloseJob = null
                closeSession(session)
                session.workMode.value = PpcsWorkMode.Unknown
                session.state.value = PpcsSessionState.Idle
            }
        }
    }

    /**
     * Records the TTL first. In the foreground the timer stays paused until the app moves to the
     * background. Otherwise it is armed right away.
     */
    private fun keepWarmSessionAfterRelease(
        session: ManagedSession,
        deviceId: String,
        sessionId: Int,
        purpose: PpcsSessionPurpose,
        ttlMs: Long,
    ) {
        session.warmIdleTtlMs = ttlMs
        if (appInForeground.get()) {
            pauseWarmRetention(session, deviceId, reason = "leaseRelease.foreground")
            logger.d(
                TAG,
                "lease.release.keepWarm.defer device=$deviceId session=$sessionId purpose=$purpose ttlMs=$ttlMs",
            )
            return
        }
        armWarmRetention(session, deviceId, ttlMs, source = WarmRetentionSource.Explicit)
        logger.d(
            TAG,
            "lease.release.keepWarm device=$deviceId session=$sessionId purpose=$purpose ttlMs=$ttlMs",
        )
    }

    /**
     * Needs a native id and replaces any running timer. The timer captures this sessionId, so if
     * it fires after a replacement, expireWarmSession ignores it. The device then moves to the end
     * of the LRU, and eviction runs.
     */
    internal fun armWarmRetention(
        session: ManagedSession,
        deviceId: String,
        ttlMs: Long,
        source: WarmRetentionSource,
    ) {
        val sessionId = session.sessionId ?: return
        session.warmIdleTtlMs = ttlMs
        session.warmIdleCloseJob?.cancel()
        session.warmIdleCloseJob = scope.launch {
            // A TTL of zero or less expires at once, because delay returns immediately for
            // non-positive values.
            delay(ttlMs)
            // Runs in its own coroutine and takes the mutex itself, so it simply waits if the
            // arming caller still holds the lock.
            expireWarmSession(deviceId, sessionId)
        }

        val warmSessionSize = synchronized(warmSessionLruLock) {
            // Removed and inserted again, because re-putting an existing key does not change its
            // position in a LinkedHashMap.
            warmSessionLru.remove(deviceId)
            warmSessionLru[deviceId] = Unit
            warmSessionLru.size
        }
        when (source) {
            WarmRetentionSource.Explicit -> logger.i(
                TAG,
                "warmSession.retain device=$deviceId session=$sessionId ttlMs=$ttlMs size=$warmSessionSize",
            )

            WarmRetentionSource.Command -> logger.d(
                TAG,
                "warmSession.extend device=$deviceId session=$sessionId ttlMs=$ttlMs",
            )
        }
        // The device that has just been armed is passed as excluded.
        evictWarmSessionsIfNeeded(excludeDeviceId = deviceId)
    }

    /**
     * Stops the timer and leaves the LRU, but keeps warmIdleTtlMs, so resume and release can
     * re-arm with the same TTL. Does nothing without a native id.
     */
    internal fun pauseWarmRetention(
        session: ManagedSession,
        deviceId: String,
        reason: String,
    ) {
        val sessionId = session.sessionId ?: return
        session.warmIdleCloseJob?.cancel()
        session.warmIdleCloseJob = null
        synchronized(warmSessionLruLock) {
            warmSessionLru.remove(deviceId)
        }
        logger.d(TAG, "warmSession.pause device=$deviceId session=$sessionId reason=$reason")
    }

    /**
     * The default deviceId comes from lastRequest. When it is blank, only the timer and the TTL
     * are touched and the LRU is left alone.
     */
    internal fun clearWarmRetention(
        session: ManagedSession,
        deviceId: String = session.lastRequest?.virtualDeviceId?.trim().orEmpty(),
        disable: Boolean,
    ) {
        session.warmIdleCloseJob?.cancel()
        session.warmIdleCloseJob = null
        if (disable) {
            session.warmIdleTtlMs = null
        }
        if (deviceId.isNotBlank()) {
            synchronized(warmSessionLruLock) {
                warmSessionLru.remove(deviceId)
            }
        }
    }

    /**
     * Acts only if the timer still belongs to the current session and a TTL is set. While leases
     * are active, it drops the timer and the LRU entry but keeps the TTL for the next release.
     * Otherwise it closes the session.
     */
    private suspend fun expireWarmSession(deviceId: String, expectedSessionId: Int) {
        val session = sessionFor(deviceId)
        session.lifecycleMutex.withLock {
            val sessionId = session.sessionId
            if (sessionId != expectedSessionId || session.warmIdleTtlMs == null) {
                return
            }
            if (session.refCount > 0) {
                session.warmIdleCloseJob = null
                synchronized(warmSessionLruLock) {
                    warmSessionLru.remove(deviceId)
                }
                logger.d(
                    TAG,
                    "warmSession.expire.skip reason=activeLeases device=$deviceId session=$expectedSessionId " +
                        "refCount=${session.refCount} purposes=${session.activePurposesSummary()}",
                )
                return
            }
            logger.i(TAG, "warmSession.expire device=$deviceId session=$expectedSessionId")
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
        }
    }

    /**
     * Collects candidates while holding the LRU monitor, then closes them in per-device coroutines
     * outside it, so no thread blocks on the monitor while waiting for a session mutex. With the
     * limit of Int.MAX_VALUE, the loop condition cannot hold, so the list is always empty.
     */
    private fun evictWarmSessionsIfNeeded(excludeDeviceId: String) {
        val evictDeviceIds = synchronized(warmSessionLruLock) {
            val candidates = mutableListOf<String>()
            while (warmSessionLru.size > maxWarmSessionCount()) {
                val oldest = warmSessionLru.keys.firstOrNull() ?: break
                if (oldest == excludeDeviceId && warmSessionLru.size <= maxWarmSessionCount()) {
                    break
                }
                warmSessionLru.remove(oldest)
                candidates += oldest
            }
            candidates
        }
        evictDeviceIds.forEach { deviceId ->
            val session = sessionFor(deviceId)
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // 关闭被淘汰且无活跃租约的 Warm 会话
                session.lifecycleMutex.withLock {
                    // A candidate that was closed meanwhile or has gained leases is skipped.
                    if (session.sessionId == null || session.refCount > 0) {
                        return@withLock
                    }
                    closeSession(session)
                    session.workMode.value = PpcsWorkMode.Unknown
                    session.state.value = PpcsSessionState.Idle
                }
            }
        }
    }

    /**
     * Copies the entries, so callers iterate and launch without holding sessionsLock.
     */
    private fun sessionSnapshot(): List<Pair<String, ManagedSession>> =
        synchronized(sessionsLock) {
            sessions.entries.map { (deviceId, session) -> deviceId to session }
        }

    private fun warmSessionSize(): Int =
        synchronized(warmSessionLruLock) {
            warmSessionLru.size
        }

    // 启用 Warm 会话时默认空闲保活 5 分钟
    internal fun defaultIdleKeepAliveTtlMs(): Long? =
        if (warmSessionsEnabled) 300_000L else null

    /**
     * The cap on devices listed in the LRU before eviction starts.
     */
    internal fun maxWarmSessionCount(): Int =
        MAX_WARM_SESSION_COUNT

    /**
     * Result of performStatusHealthCheck. Failure carries the same state and detail that
     * acquireStatusCheckSessionWithinLock writes back or returns.
     */
    private sealed interface StatusHealthCheckResult {
        data object Success : StatusHealthCheckResult
        data class Failure(
            val state: PpcsSessionState,
            val detail: PpcsSessionFailureDetail,
        ) : StatusHealthCheckResult
    }

    /**
     * Chooses only the log level and wording in armWarmRetention. The timer behaves the same for
     * both values.
     */
    internal enum class WarmRetentionSource {
        Explicit,
        Command,
    }

    private companion object {
        const val TAG = "PpcsSessionManager"
        /**
         * Checked by evictWarmSessionsIfNeeded through maxWarmSessionCount.
         */
        const val MAX_WARM_SESSION_COUNT = Int.MAX_VALUE
        /**
         * Delay of one second before a status-check-owned session with no leases is closed.
         */
        const val STATUS_CHECK_HANDOFF_WINDOW_MS = 1_000L
    }
}
