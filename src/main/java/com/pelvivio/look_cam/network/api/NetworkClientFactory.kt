/*
 * Builds the app's NetworkClient on one shared OkHttp client and turns each request into an
 * AppResult. A call first resolves its path in urlFor, which joins it to the base URL and then
 * reroutes it through applyVendorServer. execute then adds the headers and runs the call through
 * the suspending await bridge on OkHttp's dispatcher. It maps the outcome: a 2xx status becomes
 * Success with the body text, any other status becomes an Error carrying that status, and an
 * IOException becomes an Error with the mapped message. The vendor-server property is read for
 * every URL, so setting or clearing it takes effect on the next request.
 */
package com.pelvivio.look_cam.network.api

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object NetworkClientFactory {

    /**
     * System property that sends every vendor request to one server instead of the hosts the
     * app names, e.g. `http://127.0.0.1:38017`: `scheme://host[:port]/path?query` then goes to
     * `<override>/host/path?query`. Unset, requests go to the real hosts.
     */
    const val VENDOR_SERVER_PROPERTY = "lookcam.vendor.server"

    // One connection pool and dispatcher for all clients.
    private val httpClient: OkHttpClient by lazy {
        // Every NetworkClient made by create shares this client, so the 15-second connect and
        // 30-second read limits apply to all of them.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun create(baseUrl: String, isDebug: Boolean, logger: Logger): NetworkClient =
        OkHttpNetworkClient(baseUrl, isDebug, logger, httpClient)

    /** Applies the vendor-server property to an absolute URL; read per call so tests can set it late. */
    internal fun applyVendorServer(url: HttpUrl): HttpUrl {
        // A blank value counts as unset. Otherwise the scheme and port of the original URL are
        // dropped, and only its host survives, as the first path segment after the override's own
        // path. The original path and query follow, still in their encoded form.
        val override = System.getProperty(VENDOR_SERVER_PROPERTY)?.takeIf { it.isNotBlank() } ?: return url
        return override.toHttpUrl().newBuilder()
            .addPathSegment(url.host)
            .addEncodedPathSegments(url.encodedPath.removePrefix("/"))
            .encodedQuery(url.encodedQuery)
            .build()
    }
}

private class OkHttpNetworkClient(
    override val baseUrl: String,
    private val isDebug: Boolean,
    private val logger: Logger,
    private val httpClient: OkHttpClient,
) : NetworkClient {

    override suspend fun get(
        path: String,
        query: Map<String, String>,
        headers: Map<String, String>,
    ): AppResult<String> {
        // Parameters are added after any query already present in path, and addQueryParameter
        // encodes each name and value.
        val url = urlFor(path).newBuilder().apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        return execute(Request.Builder().url(url).get(), headers)
    }

    override suspend fun postJson(
        path: String,
        json: String,
        headers: Map<String, String>,
    ): AppResult<String> =
        execute(Request.Builder().url(urlFor(path)).post(json.toRequestBody(JSON_MEDIA_TYPE)), headers)

    override suspend fun postForm(
        path: String,
        fields: Map<String, String>,
        headers: Map<String, String>,
    ): AppResult<String> {
        // Fields go into the body in the map's iteration order; an empty map gives an empty form
        // body.
        val body = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.build()
        return execute(Request.Builder().url(urlFor(path)).post(body), headers)
    }

    /**
     * Resolves the path the same way a request would, including the vendor-server rerouting, but
     * makes no call.
     */
    override fun resolveUrl(path: String): String = urlFor(path).toString()

    private fun urlFor(path: String): HttpUrl {
        val absolute = if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        }
        // A joined text that is not a valid http(s) URL throws IllegalArgumentException from
        // toHttpUrl, and that exception reaches the caller instead of becoming an AppResult.
        return NetworkClientFactory.applyVendorServer(absolute.toHttpUrl())
    }

    private suspend fun execute(builder: Request.Builder, headers: Map<String, String>): AppResult<String> {
        // header() sets rather than appends, so each name carries a single value.
        headers.forEach { (name, value) -> builder.header(name, value) }
        val request = builder.build()
        val startedAt = System.currentTimeMillis()
        return try {
            val (code, body) = httpClient.newCall(request).await()
            val elapsed = System.currentTimeMillis() - startedAt
            if (isDebug) logger.d(TAG, "${request.method} ${request.url} -> $code in ${elapsed}ms")
            if (code in 200..299) {
                AppResult.Success(body)
            } else {
                logger.w(TAG, "${request.method} ${request.url} failed code=$code")
                AppResult.Error(code = code, message = UiText.Resource(R.string.common_error_server, listOf(code)))
            }
        } catch (failure: IOException) {
            logger.w(TAG, "${request.method} ${request.url} failed", failure)
            AppResult.Error(message = NetworkErrorMapper.messageFor(failure), throwable = failure)
        }
    }

    /** Runs the call on OkHttp's dispatcher; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): Pair<Int, String> = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, a missing body reads as the empty string,
                // and any exception while reading is passed on as the coroutine's failure.
                val result = runCatching { response.use { it.code to it.body?.string().orEmpty() } }
                continuation.resumeWith(result)
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWith(Result.failure(e))
            }
        })
    }

    private companion object {
        const val TAG = "NetworkClient"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
