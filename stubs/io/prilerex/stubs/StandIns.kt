/*
 * Stand-in for the servers the app talks to, which are the maker's and can't be had here: one
 * HTTPS listener on 127.0.0.1:443 hands each request to the stand-in for its host name
 * (ControlServer, SignInProvider, Website, NetworkServer). The build points those names at this
 * machine with a hosts file and makes the certificate shown here, which the app's trust store holds.
 */
package io.prilerex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandIns {
    private var server: HttpsServer? = null
    private val random = SecureRandom()
    /** "METHOD https://host/path" of every request, in order. */
    val seen = CopyOnWriteArrayList<String>()
    /** Set by a test that needs a faulty server: a response here replaces the stand-in's. */
    @Volatile var intercept: ((Request) -> Response?)? = null

    @Synchronized
    fun start() {
        if (server != null) return
        allowPatch()
        val password = "stand-ins".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standins.keystore")).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH, the JDK's refuses it: the host's part is to let the
     * JDK's accept it in place of TRACE, which nothing here sends.
     */
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        val trace = methods.indexOf("TRACE")
        if (trace >= 0) methods[trace] = "PATCH"
    }

    private fun handle(exchange: HttpExchange) {
        val request = Request(exchange)
        seen += "${request.method} https://${request.host}${request.path}"
        val response = try {
            intercept?.invoke(request) ?: when (request.host) {
                "vpn-control.example" -> ControlServer.handle(request)
                "signin.example" -> SignInProvider.handle(request)
                "service.example" -> Website.handle(request)
                "northwind.example" -> NetworkServer.handle(request)
                else -> Response.error(421, "Unknown host.")
            }
        } catch (failure: Failure) {
            Response.error(failure.status, failure.message.orEmpty())
        } catch (_: Exception) {
            Response.error(400, "Bad request.")
        }
        exchange.responseHeaders.set("Content-Type", response.type)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
    }

    /** base64url without padding: 32 bytes give 43 characters. */
    fun token(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

    fun letter(alphabet: String) = alphabet[random.nextInt(alphabet.length)]

    /** The S256 check of a verifier against the challenge sent before it. */
    fun verifies(verifier: String, challenge: String): Boolean =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) == challenge
}

class Failure(val status: Int, message: String) : Exception(message)

class Request(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val address: String = exchange.remoteAddress.address.hostAddress
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    private val text = exchange.requestBody.use { String(it.readBytes()) }
    val body: JSONObject by lazy { JSONObject(text.ifEmpty { "{}" }) }
}

class Response(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: JSONObject, status: Int = 200) = Response(status, "application/json", value.toString().toByteArray())
        fun error(status: Int, message: String) = json(JSONObject().put("error", message), status)
        fun text(value: String, status: Int = 200) = Response(status, "text/plain; charset=utf-8", value.toByteArray())
    }
}
