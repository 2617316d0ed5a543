/*
 * Stand-in for the network diagnostics server https://northwind.example: /api/network/status
 * answers the caller's address and its country from a small address table, and
 * /api/network/probe?bytes=N sends exactly N bytes.
 */
package io.prilerex.stubs

import java.security.SecureRandom
import org.json.JSONObject

object NetworkServer {
    // Address prefixes and their countries; loopback is this machine, where the stand-ins run.
    private val countries = listOf("127." to "NL", "0:0:0:0:0:0:0:1" to "NL", "10." to "DE", "192.168." to "US")
    private const val MAX_PROBE = 16 shl 20

    fun handle(request: Request): Response = when (request.path) {
        "/api/network/status" -> Response.json(JSONObject().put("ip", request.address)
            .put("country", countries.firstOrNull { request.address.startsWith(it.first) }?.second ?: JSONObject.NULL))
        "/api/network/probe" -> {
            val bytes = request.query["bytes"]?.toIntOrNull()?.takeIf { it in 1..MAX_PROBE } ?: throw Failure(400, "bytes must be 1 to $MAX_PROBE.")
            Response(200, "application/octet-stream", ByteArray(bytes).also(SecureRandom()::nextBytes))
        }
        else -> throw Failure(404, "Not found.")
    }
}
