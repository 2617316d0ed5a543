/*
 * Sends JSON requests over HTTPS to ORIGIN and keeps the sign-in session in the vault under
 * "session". Authenticated calls refresh the session first when it expires within 60 seconds.
 * After a 401 they refresh again and retry once. A refresh replaces the stored session with the
 * server's response. request is @Synchronized, so concurrent callers never refresh at the same
 * time.
 */
package io.prilerex.app

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ControlAPI(private val vault: SecureVault) {
    @Synchronized
    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authenticated: Boolean = true,
    ): JSONObject {
        if (authenticated) {
            val current = session() ?: throw APIException(401, "Sign in to PrileRex first.")
            // expiresAt is in seconds. For example, expiresAt 1060 with now at 1000 s triggers a
            // refresh, since 1060 <= 1060.
            if (current.optLong("expiresAt") <= System.currentTimeMillis() / 1000 + 60) refresh(current)
        }
        try {
            return execute(path, method, body, if (authenticated) session()?.optString("accessToken") else null)
        } catch (error: APIException) {
            // Non-401 errors and unauthenticated calls pass straight through; the retry happens
            // only once, so a second 401 propagates.
            if (error.status != 401 || !authenticated) throw error
            val current = session() ?: throw error
            refresh(current)
            return execute(path, method, body, session()?.optString("accessToken"))
        }
    }

    /**
     * Returns null when no session is stored; a stored value that is not JSON throws.
     */
    fun session(): JSONObject? = vault.get("session")?.let(::JSONObject)

    fun saveSession(value: JSONObject) = vault.set("session", value.toString())

    fun clearSession() = vault.set("session", null)

    /**
     * A refresh request carries no bearer token; a missing refreshToken or a failed request throws
     * out of request.
     */
    private fun refresh(current: JSONObject) {
        val response = execute(
            "/api/mobile/refresh",
            method = "POST",
            body = JSONObject().put("refreshToken", current.getString("refreshToken")),
            token = null,
        )
        saveSession(response)
    }

    private fun execute(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        // Only paths under /api/ without ".." are accepted; any other path throws
        // IllegalArgumentException.
        require(path.startsWith("/api/") && !path.contains(".."))
        val connection = URL("$ORIGIN$path").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx response fails the 2xx status check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Error bodies are read from errorStream; a null stream is treated as "{}".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            // Bodies longer than 262144 characters are rejected as 502.
            if (text.length > 262_144) throw APIException(502, "Unexpected service response.")
            // A body that is not JSON, such as an HTML error page, becomes a 502 APIException.
            val json = runCatching { JSONObject(text) }.getOrElse {
                throw APIException(502, "PrileRex is temporarily unreachable. Please retry.")
            }
            if (status !in 200..299) {
                // The server's "error" field is used when present; otherwise the default message
                // is used.
                throw APIException(status, json.optString("error", "Service temporarily unavailable."))
            }
            return json
        } finally {
            // Runs on success and on every thrown path.
            connection.disconnect()
        }
    }

    companion object {
        const val ORIGIN = "https://vpn-control.example"
    }
}
