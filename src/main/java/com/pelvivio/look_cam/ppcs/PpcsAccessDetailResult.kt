package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/**
 * Расширенный результат [PpcsAccessChecker.checkAccessDetail] для UI-диагностики.
 */
data class PpcsAccessDetailResult(
    val state: PpcsAccessState,
    val errorCode: Int? = null,
    val isConclusive: Boolean = true,
    val loginResponse: PpcsLoginDevResponse? = null,
    val deviceInfo: PpcsGetDevInfoResponse? = null,
    val openedNewSession: Boolean = false,
    val loginDevExecuted: Boolean = openedNewSession,
)
