package io.prilerex.app

import io.prilerex.stubs.Response
import io.prilerex.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ControlAPITest : AppTest() {
    /**
     * Expected log entries, written in the same "METHOD URL" form that `StandIns.seen` records.
     */
    private val regions = "GET https://vpn-control.example/api/vpn/regions"
    private val refresh = "POST https://vpn-control.example/api/mobile/refresh"

    @Test
    fun refreshesBeforeExpiryAndRetriesOnceAfterA401() {
        signedIn()
        val session = Runtime.api.session()!!
        // `expiresAt` is in epoch seconds. A session that ends 60 seconds from now makes `request`
        // refresh first, so the log reads refresh then regions and the access token changes.
        Runtime.api.saveSession(session.put("expiresAt", System.currentTimeMillis() / 1000 + 60))
        StandIns.seen.clear()
        Runtime.api.request("/api/vpn/regions")
        assertEquals(listOf(refresh, regions), StandIns.seen)
        assertNotEquals(session.getString("accessToken"), Runtime.api.session()!!.getString("accessToken"))

        // A token the server rejects gives regions, refresh, regions: the first call fails, one
        // refresh runs, and the call is retried once.
        Runtime.api.saveSession(Runtime.api.session()!!.put("accessToken", "revoked"))
        StandIns.seen.clear()
        Runtime.api.request("/api/vpn/regions")
        assertEquals(listOf(regions, refresh, regions), StandIns.seen)

        // When the retry also gets a 401, the exception reaches the caller with status 401. The
        // log still shows only one refresh and one retry, so the client does not loop.
        StandIns.intercept = { if (it.path == "/api/vpn/regions") Response.error(401, "Sign in again.") else null }
        StandIns.seen.clear()
        assertEquals(401, assertThrows(APIException::class.java) { Runtime.api.request("/api/vpn/regions") }.status)
        assertEquals(listOf(regions, refresh, regions), StandIns.seen)
    }

    /**
     * Routes every request to the given response and returns the `APIException` raised by an
     * unauthenticated config request.
     */
    private fun failure(response: Response): APIException {
        StandIns.intercept = { response }
        return assertThrows(APIException::class.java) { Runtime.api.request("/api/mobile/config", authenticated = false) }
    }

    @Test
    fun unusableResponsesBecomeErrors() {
        // A body that is not JSON becomes the generic "temporarily unreachable" message.
        assertEquals("PrileRex is temporarily unreachable. Please retry.", failure(Response.text("<html>down</html>")).message)
        // A JSON body padded with 262,144 characters is rejected with status 502 and a generic
        // message instead of being used.
        val long = failure(Response.json(JSONObject().put("pad", "x".repeat(262_144))))
        assertEquals(502 to "Unexpected service response.", long.status to long.message)
        // The 302 is not followed to its Location. It surfaces as its own status with a generic
        // message.
        val redirect = failure(Response(302, "text/plain", ByteArray(0), mapOf("Location" to "https://elsewhere.example/")))
        assertEquals(302 to "Service temporarily unavailable.", redirect.status to redirect.message)
        // A server error keeps its own status and message.
        assertEquals(403 to "No.", failure(Response.error(403, "No.")).let { it.status to it.message })
    }

    @Test
    fun onlyApiPathsAreRequested() {
        listOf("/other", "/api/../admin").forEach { path ->
            assertThrows(IllegalArgumentException::class.java) { Runtime.api.request(path, authenticated = false) }
        }
        // Both rejected paths fail with `IllegalArgumentException` before any network call, so the
        // log stays empty.
        assertEquals(emptyList<String>(), StandIns.seen)
        // This test never signs in, and an authenticated request here ends in `APIException`.
        assertThrows(APIException::class.java) { Runtime.api.request("/api/vpn/regions") }
    }
}
