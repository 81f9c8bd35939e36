package com.pelvivio.look_cam.network.api

import com.pelvivio.look_cam.common.result.AppResult

/**
 * HTTP access to one vendor server. A path is taken relative to the client's base URL unless it
 * is already an absolute http(s) URL. A 2xx response yields its body text (usually JSON, parsed
 * by the caller); an HTTP error yields AppResult.Error with the status as code, and an I/O failure
 * yields the message NetworkErrorMapper gives it.
 */
interface NetworkClient {
    val baseUrl: String

    suspend fun get(
        path: String,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): AppResult<String>

    /** Posts json (a JSON document as text) with content type application/json. */
    suspend fun postJson(
        path: String,
        json: String,
        headers: Map<String, String> = emptyMap(),
    ): AppResult<String>

    /** Posts fields as an application/x-www-form-urlencoded body. */
    suspend fun postForm(
        path: String,
        fields: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): AppResult<String>

    /**
     * The URL a request for path really goes to, after the vendor-server setting (see
     * NetworkClientFactory) is applied; for links that other components open themselves.
     */
    fun resolveUrl(path: String): String
}
