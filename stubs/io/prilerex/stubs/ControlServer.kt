/*
 * Stand-in for the control server https://vpn-control.example (sign-in service and VPN control
 * plane), which is the maker's and can't be had. It serves the endpoints and fields that the app
 * reads and writes, all made from the requests: sign-in requests checked against their SHA-256
 * challenge, e-mailed codes printed to standard output (its outbox), sessions with expiring bearer
 * tokens, TV pairing codes and WireGuard leases. Every account is free.
 */
package io.prilerex.stubs

import com.wireguard.crypto.KeyPair
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all state in in-memory maps and routes each request by its "METHOD path" to one private
 * handler. A sign-in runs start, then an e-mail code, provider approval or website activation,
 * then exchange or poll. Each of those steps looks up the requestId and checks it against expiry,
 * method and verifier. A session is issued and stored under its access token, and the region and
 * lease endpoints need a bearer whose session has not expired.
 */
object ControlServer {
    class Account(val email: String) {
        @Volatile var premium = false
    }

    private class SignIn(val method: String, val challenge: String, val publicKey: String, val expiresAt: Long) {
        var email: String? = null
        var emailCode: String? = null
        var oneTimeCode: String? = null
        var userCode: String? = null
    }

    private class Session(val account: Account, val deviceId: String, val publicKey: String, val refreshToken: String, val expiresAt: Long)

    private class Lease(val account: Account, var expiresAt: Long)

    private class Region(val id: String, val city: String, val status: String, val free: Boolean) {
        val gateway = KeyPair().publicKey.toBase64()
    }

    private const val SESSION_SECONDS = 3_600L
    private const val LEASE_SECONDS = 1_800L
    const val RETURN_URI = "io.prilerex.app://auth/callback"
    private val regions = listOf(
        Region("nl-ams", "Amsterdam", "available", true),
        Region("sg-sin", "Singapore", "available", false),
        Region("us-nyc", "New York", "testing", false),
    )
    val accounts = ConcurrentHashMap<String, Account>()
    /** The last code e-mailed to each address, as printed. */
    val outbox = ConcurrentHashMap<String, String>()
    private val signIns = ConcurrentHashMap<String, SignIn>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val devices = ConcurrentHashMap<String, String>()
    private val leases = ConcurrentHashMap<String, Lease>()
    private var addresses = 1

    private fun now() = System.currentTimeMillis() / 1000L

    fun handle(request: Request): Response = Response.json(when ("${request.method} ${request.path}") {
        "GET /api/mobile/config" -> config(request)
        "POST /api/app-auth/start" -> start(request.body, true)
        "POST /api/mobile/start" -> start(request.body, false)
        "POST /api/app-auth/email/request" -> sendCode(request.body)
        "POST /api/app-auth/email/verify" -> verify(request.body)
        "POST /api/app-auth/exchange" -> exchange(request.body)
        "POST /api/mobile/poll" -> poll(request.body)
        "POST /api/mobile/refresh" -> refresh(request.body)
        "POST /api/mobile/logout" -> JSONObject().also { logout(request) }
        "GET /api/vpn/regions" -> session(request).let { JSONObject().put("canSelect", it.account.premium).put("regions", regionList()) }
        "POST /api/vpn/session" -> lease(request)
        "PATCH /api/vpn/session" -> JSONObject().put("expiresAt", ownLease(request).apply { expiresAt = now() + LEASE_SECONDS }.expiresAt)
        "DELETE /api/vpn/session" -> JSONObject().also { ownLease(request); leases.remove(request.body.getString("sessionId")) }
        else -> throw Failure(404, "Not found.")
    })

    private fun config(request: Request): JSONObject {
        val config = JSONObject()
            .put("signInMethods", JSONObject().put("google", true).put("microsoft", true).put("email", true))
            .put("vpnReady", true)
        if (request.bearer == null) return config
        val account = session(request).account
        // Nothing is charged here, so the pricing is marked as test pricing.
        val plans = JSONArray()
        listOf("weekly" to 299, "monthly" to 999, "annual" to 5999).forEach { (cadence, amount) ->
            plans.put(JSONObject().put("cadence", cadence).put("currency", "usd").put("amount", amount))
        }
        return config.put("email", account.email).put("premium", account.premium)
            .put("pricing", JSONObject().put("mode", "test").put("plans", plans))
            .put("regions", regionList())
    }

    private fun regionList() = JSONArray().apply {
        regions.forEach { put(JSONObject().put("region", it.id).put("city", it.city).put("status", it.status)) }
    }

    /** A phone's sign-in (app) or a TV's pairing: both carry the challenge of a verifier kept on the device. */
    private fun start(body: JSONObject, app: Boolean): JSONObject {
        val method = if (app) body.getString("method") else "tv"
        if (app && (method !in listOf("google", "microsoft", "email") || body.optString("returnUri") != RETURN_URI)) {
            throw Failure(400, "Unsupported sign-in request.")
        }
        val request = SignIn(method, body.getString("challenge"), body.getString("publicKey"), now() + 600)
        val id = StandIns.token(16)
        signIns[id] = request
        val response = JSONObject().put("requestId", id).put("expiresAt", request.expiresAt)
        if (!app) {
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            request.userCode = (1..8).map { StandIns.letter(alphabet) }.joinToString("").chunked(4).joinToString("-")
            response.put("userCode", request.userCode)
        }
        if (method != "email" && app) response.put("authorizationUrl", "https://signin.example/authorize?request=$id")
        return response
    }

    private fun checked(body: JSONObject, method: String? = null): Pair<String, SignIn> {
        val id = body.getString("requestId")
        val request = signIns[id]
        if (request == null || request.expiresAt <= now() || (method != null && request.method != method)) {
            throw Failure(410, "This sign-in request expired. Start again.")
        }
        if (!StandIns.verifies(body.getString("verifier"), request.challenge)) throw Failure(403, "This sign-in request belongs to another device.")
        return id to request
    }

    private fun sendCode(body: JSONObject): JSONObject {
        val request = checked(body, "email").second
        val email = body.getString("email").trim().lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Failure(400, "Enter a valid email address.")
        val code = StandIns.digits(6)
        request.email = email
        request.emailCode = code
        outbox[email] = code
        println("[outbox] To: $email · Your PrileRex sign-in code is $code")
        return JSONObject().put("sent", true)
    }

    private fun verify(body: JSONObject): JSONObject {
        val request = checked(body, "email").second
        if (request.emailCode == null || body.getString("code") != request.emailCode) throw Failure(400, "That code is not right. Check it and try again.")
        request.emailCode = null
        return JSONObject().put("code", StandIns.token().also { request.oneTimeCode = it })
    }

    /** The sign-in provider's approval: the provider's account signs in with a new one-time code. */
    fun approve(id: String): String? {
        val request = signIns[id]?.takeIf { it.method in listOf("google", "microsoft") && it.expiresAt > now() } ?: return null
        request.email = "${request.method}.user@signin.example"
        return StandIns.token().also { request.oneTimeCode = it }
    }

    /** The website's activation: a signed-in user approves a TV's user code. */
    fun activate(userCode: String, email: String): Boolean {
        val request = signIns.values.firstOrNull { it.userCode == userCode.uppercase() && it.expiresAt > now() } ?: return false
        request.email = email.lowercase()
        return true
    }

    private fun exchange(body: JSONObject): JSONObject {
        val (id, request) = checked(body)
        if (request.oneTimeCode == null || body.getString("code") != request.oneTimeCode) throw Failure(400, "This sign-in link is no longer valid.")
        signIns.remove(id)
        return issue(accounts.getOrPut(request.email!!) { Account(request.email!!) }, request.publicKey)
    }

    private fun poll(body: JSONObject): JSONObject {
        val (id, request) = checked(body, "tv")
        val email = request.email ?: return JSONObject().put("status", "pending")
        signIns.remove(id)
        return issue(accounts.getOrPut(email) { Account(email) }, request.publicKey).put("status", "approved")
    }

    private fun issue(account: Account, publicKey: String): JSONObject {
        val deviceId = devices.getOrPut("${account.email} $publicKey") { "device-" + StandIns.token(9) }
        val accessToken = StandIns.token()
        val session = Session(account, deviceId, publicKey, StandIns.token(), now() + SESSION_SECONDS)
        sessions[accessToken] = session
        return JSONObject().put("accessToken", accessToken).put("refreshToken", session.refreshToken)
            .put("expiresAt", session.expiresAt).put("deviceId", deviceId).put("email", account.email)
    }

    /** A refresh token is good once: the old session ends and a new one begins. */
    private fun refresh(body: JSONObject): JSONObject {
        val token = body.getString("refreshToken")
        val old = sessions.entries.firstOrNull { it.value.refreshToken == token } ?: throw Failure(401, "Sign in again.")
        sessions.remove(old.key)
        return issue(old.value.account, old.value.publicKey)
    }

    private fun session(request: Request): Session {
        val session = request.bearer?.let { sessions[it] } ?: throw Failure(401, "Sign in again.")
        if (session.expiresAt <= now()) throw Failure(401, "Your session expired.")
        return session
    }

    private fun logout(request: Request) {
        session(request)
        sessions.remove(request.bearer)
    }

    /** A free account gets an automatic free region and may not choose one. */
    private fun lease(request: Request): JSONObject {
        val session = session(request)
        val body = request.body
        if (body.getString("deviceId") != session.deviceId || body.getString("publicKey") != session.publicKey) {
            throw Failure(403, "This device is not registered to your account.")
        }
        val wanted = body.optString("region").takeIf { body.has("region") }
        if (wanted != null && !session.account.premium) throw Failure(403, "Free accounts connect to an automatic region.")
        val region = regions.firstOrNull {
            it.status == "available" && if (wanted != null) it.id == wanted else session.account.premium || it.free
        } ?: throw Failure(409, "That location is not available right now.")
        val id = StandIns.token(12)
        val lease = Lease(session.account, now() + LEASE_SECONDS)
        leases[id] = lease
        val host = synchronized(this) { ++addresses }
        return JSONObject().put("sessionId", id).put("address", "10.66.${host / 250}.${host % 250 + 2}/32")
            .put("dns", "10.66.0.1").put("serverPublicKey", region.gateway)
            .put("endpoint", "${region.id}.gateway.vpn-control.example:51820")
            .put("expiresAt", lease.expiresAt).put("city", region.city)
    }

    private fun ownLease(request: Request): Lease {
        val session = session(request)
        return leases[request.body.getString("sessionId")]?.takeIf { it.account == session.account }
            ?: throw Failure(404, "This VPN session has ended.")
    }
}
