/*
 * Checks the input limits of `NetworkDiagnostics` against stubbed responses: the size cap on the
 * status body, refused content encodings, the probe length check, and cancellation before any
 * request. Each case sets `StandIns.intercept` and expects either an `IllegalArgumentException`
 * with a specific message or a `CancellationException`.
 */
package io.prilerex.app

import io.prilerex.stubs.Response
import io.prilerex.stubs.StandIns
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetworkDiagnosticsTest : AppTest() {
    /** A status body of exactly the given size. */
    private fun status(size: Int) = Response.text("{\"ip\":\"" + "1".repeat(size - 9) + "\"}")

    @Test
    fun statusIsReadUpToSixteenKiB() {
        StandIns.intercept = { status(16 * 1024) }
        assertEquals(16 * 1024 - 9, NetworkDiagnostics().status().getString("ip").length)
        // One byte over 16 KiB is refused with "Unexpected network response".
        StandIns.intercept = { status(16 * 1024 + 1) }
        assertEquals("Unexpected network response",
            assertThrows(IllegalArgumentException::class.java) { NetworkDiagnostics().status() }.message)
    }

    @Test
    fun encodedBodiesAreRefused() {
        // The body is plain "{}", yet the gzip Content-Encoding header alone is enough to refuse
        // it.
        StandIns.intercept = { Response(200, "application/json", "{}".toByteArray(), mapOf("Content-Encoding" to "gzip")) }
        assertEquals("Unexpected response encoding",
            assertThrows(IllegalArgumentException::class.java) { NetworkDiagnostics().status() }.message)
    }

    @Test
    fun aProbeOfTheWrongLengthFailsTheMeasurement() {
        StandIns.intercept = { if (it.path == "/api/network/probe") Response(200, "application/octet-stream", ByteArray(1000)) else null }
        assertEquals("Unexpected probe length",
            assertThrows(IllegalArgumentException::class.java) { NetworkDiagnostics().measure { } }.message)
    }

    @Test
    fun aCancelledRunRefusesRequests() {
        val diagnostics = NetworkDiagnostics()
        // Cancelling before any call makes `status` throw `CancellationException`, and no request
        // reaches the log.
        diagnostics.cancel()
        assertThrows(CancellationException::class.java) { diagnostics.status() }
        assertEquals(emptyList<String>(), StandIns.seen)
    }
}
