package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose

/**
 * Единая точка проверки доступа к PPCS-устройству.
 *
 * Задача модуля – понять, получаем ли мы рабочую PPCS-сессию с нужным паролем,
 * и вернуть стабильный итог.
 */
interface PpcsAccessChecker {
    /**
     * @param allowWarmSessionReuse разрешить повторное использование уже открытой сессии.
     *
     * @param purpose намерение открытия сессии. По умолчанию [PpcsSessionPurpose.AccessCheck].
     *
     * @return stable access state. See [PpcsAccessState].
     */
    suspend fun checkAccess(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
        purpose: PpcsSessionPurpose = PpcsSessionPurpose.AccessCheck,
    ): PpcsAccessResult

    /**
     * Detail-вариант для UI: результат [checkAccess], перенесённый в [PpcsAccessDetailResult].
     *
     * [loadDeviceInfo] в реализации по умолчанию не используется: `deviceInfo` всегда `null`.
     */
    suspend fun checkAccessDetail(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
        purpose: PpcsSessionPurpose = PpcsSessionPurpose.AccessCheck,
        @Suppress("UNUSED_PARAMETER") loadDeviceInfo: Boolean = false,
    ): PpcsAccessDetailResult {
        // Delegates to checkAccess, so both entry points report the same state and flags;
        // overriding checkAccess changes both.
        val base = checkAccess(
            virtualDeviceId = virtualDeviceId,
            password = password,
            allowWarmSessionReuse = allowWarmSessionReuse,
            purpose = purpose,
        )
        // loginDevExecuted is copied rather than defaulted, which would re-derive it from
        // openedNewSession. deviceInfo stays null whatever loadDeviceInfo is.
        return PpcsAccessDetailResult(
            state = base.state,
            errorCode = base.errorCode,
            isConclusive = base.isConclusive,
            loginResponse = base.loginResponse,
            deviceInfo = null,
            openedNewSession = base.openedNewSession,
            loginDevExecuted = base.loginDevExecuted,
        )
    }

}
