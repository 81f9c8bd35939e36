package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/**
 * Результат попытки открыть PPCS-доступ к устройству.
 */
data class PpcsAccessResult(
    val state: PpcsAccessState,
    /** Raw-код ошибки. */
    val errorCode: Int? = null,
    /** `true`, когда статус окончательный. */
    val isConclusive: Boolean = true,
    /** Ответ `LOGIN_DEV`, если он был получен. */
    val loginResponse: PpcsLoginDevResponse? = null,
    /** true — была открыта новая сессия. */
    val openedNewSession: Boolean = false,
    /** true — в этом вызове был выполнен `LOGIN_DEV`. */
    val loginDevExecuted: Boolean = openedNewSession,
)
