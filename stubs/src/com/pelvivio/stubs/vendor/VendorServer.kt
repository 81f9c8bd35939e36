/*
 * Stand-in for the vendor's HTTP servers: the cloud API (api.vendor.example), the legacy push and
 * message server (push.legacy.example) and the IMEI lookup (lookup.vendor.example). One HTTP
 * server on loopback serves them all: a request for `http://host[:port]/path` arrives here as
 * `/<host>/path` (NetworkClientFactory maps it while the system property
 * `lookcam.vendor.server` holds this server's base URL, which start() sets).
 *
 * Each area adds its operations in its own file: an `object` implementing VendorRoutes in the
 * package com.pelvivio.stubs.vendor.routes, found there by start() and asked to register its
 * handlers. Handlers answer from their own state and from data files under stubs/data/vendor
 * (read with readData).
 */
package com.pelvivio.stubs.vendor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.JarURLConnection
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** One area's operations; `register` is called once per start, `reset` between tests. */
interface VendorRoutes {
    fun register(server: VendorServer)

    /** Drops the state the handlers built up, back to what the data files say. */
    fun reset() {}
}

fun interface VendorHandler {
    fun handle(request: VendorRequest): VendorResponse
}

class VendorRequest(
    val method: String,
    /** The vendor host the app addressed, e.g. "api.vendor.example". */
    val host: String,
    /** The path below the host, without the leading slash, e.g. "4gcardv/getmsg". */
    val path: String,
    val query: Map<String, String>,
    /** Header names in lower case. */
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun text(): String = body.toString(Charsets.UTF_8)

    /** The fields of an application/x-www-form-urlencoded body. */
    fun form(): Map<String, String> = parseQuery(text())

    fun json(): JSONObject = JSONObject(text().ifBlank { "{}" })

    /** A query or form parameter, query first. */
    fun param(name: String): String? = query[name] ?: if (isForm()) form()[name] else null

    private fun isForm(): Boolean =
        headers["content-type"].orEmpty().startsWith("application/x-www-form-urlencoded")
}

class VendorResponse(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
) {
    companion object {
        /** body may be a JSONObject, a JSONArray or JSON text. */
        fun json(body: Any, status: Int = 200): VendorResponse =
            VendorResponse(status, body.toString().toByteArray(), "application/json; charset=utf-8")

        fun text(body: String, status: Int = 200): VendorResponse =
            VendorResponse(status, body.toByteArray(), "text/plain; charset=utf-8")

        fun bytes(body: ByteArray, contentType: String = "application/octet-stream"): VendorResponse =
            VendorResponse(200, body, contentType)

        fun error(status: Int, message: String): VendorResponse =
            json(JSONObject().put("error", message), status)
    }
}

object VendorServer {
    const val PROPERTY = "lookcam.vendor.server"
    const val ANY_METHOD = "*"

    private class Route(val host: String, val path: String, val method: String, val handler: VendorHandler) {
        val isPrefix = path.endsWith("*")
        val stem = path.removeSuffix("*")

        fun matches(request: VendorRequest): Boolean =
            host == request.host &&
                (method == ANY_METHOD || method.equals(request.method, ignoreCase = true)) &&
                if (isPrefix) request.path.startsWith(stem) else request.path == stem
    }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = mutableListOf<Route>()
    private val providers = mutableListOf<VendorRoutes>()

    /** The base URL while running, e.g. "http://127.0.0.1:38017". */
    @Volatile
    var baseUrl: String = ""
        private set

    /**
     * Starts on a free loopback port (once; later calls return the running server's URL),
     * registers every VendorRoutes found, and points the app's network clients here.
     */
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl
        val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "vendor-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> serve(exchange) }
            this.executor = pool
            start()
        }
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}"
        System.setProperty(PROPERTY, baseUrl)
        findProviders().forEach { provider ->
            providers += provider
            provider.register(this)
        }
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        routes.clear()
        providers.clear()
        baseUrl = ""
        System.clearProperty(PROPERTY)
    }

    /** Resets every area's state; tests call it between cases. */
    @Synchronized
    fun reset() {
        providers.forEach(VendorRoutes::reset)
    }

    /**
     * Registers a handler for requests to host whose path (below the host, no leading slash)
     * equals path, or starts with it when path ends with "*". The longest matching path wins.
     */
    @Synchronized
    fun route(host: String, path: String, method: String = ANY_METHOD, handler: VendorHandler) {
        routes += Route(host, path.removePrefix("/"), method, handler)
    }

    /** The URL under which this server serves host/path, for links handed back to the app. */
    fun urlFor(host: String, path: String): String = "$baseUrl/$host/${path.removePrefix("/")}"

    /** A data file under stubs/data/vendor (class path /vendor/name), or null when absent. */
    fun readData(name: String): String? =
        VendorServer::class.java.getResource("/vendor/${name.removePrefix("/")}")?.readText()

    fun readJsonObject(name: String): JSONObject? = readData(name)?.let(::JSONObject)

    fun readJsonArray(name: String): JSONArray? = readData(name)?.let(::JSONArray)

    private fun serve(exchange: HttpExchange) {
        val response = try {
            val request = exchange.toRequest()
            val route = synchronized(this) {
                routes.filter { it.matches(request) }.maxByOrNull { it.stem.length }
            }
            route?.handler?.handle(request)
                ?: VendorResponse.error(404, "no route for ${request.method} ${request.host}/${request.path}")
        } catch (failure: Exception) {
            VendorResponse.error(500, failure.toString())
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }

    private fun HttpExchange.toRequest(): VendorRequest {
        val fullPath = requestURI.rawPath.removePrefix("/")
        val host = fullPath.substringBefore('/')
        val path = URLDecoder.decode(fullPath.substringAfter('/', ""), "UTF-8")
        return VendorRequest(
            method = requestMethod,
            host = host,
            path = path,
            query = parseQuery(requestURI.rawQuery.orEmpty()),
            headers = requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.firstOrNull().orEmpty() },
            body = requestBody.use { it.readBytes() },
        )
    }

    /** Instantiates the VendorRoutes objects (or classes with a no-argument constructor) of the routes package. */
    private fun findProviders(): List<VendorRoutes> {
        val packagePath = "com/pelvivio/stubs/vendor/routes"
        val loader = VendorServer::class.java.classLoader ?: return emptyList()
        val classNames = loader.getResources(packagePath).toList().flatMap { url ->
            when (url.protocol) {
                "file" -> File(url.toURI()).list().orEmpty().toList()
                "jar" -> (url.openConnection() as JarURLConnection).jarFile.entries().toList()
                    .map { it.name }
                    .filter { it.startsWith("$packagePath/") && it.count { c -> c == '/' } == packagePath.count { c -> c == '/' } + 1 }
                    .map { it.substringAfterLast('/') }
                else -> emptyList()
            }
        }.filter { it.endsWith(".class") && '$' !in it }
            .map { "${packagePath.replace('/', '.')}.${it.removeSuffix(".class")}" }
            .distinct()
            .sorted()
        return classNames.mapNotNull { name ->
            val type = Class.forName(name, true, loader)
            if (!VendorRoutes::class.java.isAssignableFrom(type)) return@mapNotNull null
            val instance = runCatching { type.getField("INSTANCE").get(null) }.getOrNull()
                ?: type.getDeclaredConstructor().newInstance()
            instance as VendorRoutes
        }
    }
}

internal fun parseQuery(raw: String): Map<String, String> =
    raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
        val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        name to value
    }
