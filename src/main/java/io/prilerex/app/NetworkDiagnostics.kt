/*
 * Runs network checks over HTTPS: status() fetches a small JSON report, and measure() times that
 * call as latency, then downloads fixed-size probes to estimate throughput. Every request goes
 * through send(), which refuses to start once cancelled and records the connection so that
 * cancel() on another thread can disconnect it. Each caller disconnects and clears that record in
 * its finally block. Reads check for cancellation between chunks, so a cancelled or interrupted
 * thread surfaces as CancellationException.
 */
package io.prilerex.app

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Fetches the network status report and measures latency and download speed.
 */
class NetworkDiagnostics {

    /**
     * Written by the request thread and read by cancel(), which may run on another thread, so it
     * is volatile.
     */
    @Volatile
    private var activeConnection: HttpsURLConnection? = null

    @Volatile
    private var cancelled = false

    /** Stop the request in progress; any later request is refused as well. */
    fun cancel() {
        cancelled = true
        activeConnection?.disconnect()
    }

    private fun checkCancelled() {
        // An interrupted thread is treated the same as cancel(), so either one stops the next
        // step.
        if (cancelled || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    private fun send(path: String): HttpsURLConnection {
        checkCancelled()
        val connection = URL("https://northwind.example$path").openConnection() as HttpsURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // Redirects are not followed, so a redirect response fails the 200 check instead of being
        // fetched from elsewhere.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache, no-store")
        // Asking for identity encoding keeps byte counts equal to the transferred body, and the
        // encoding checks below reject anything else.
        connection.setRequestProperty("Accept-Encoding", "identity")
        activeConnection = connection
        return connection
    }

    /** Fetch the network status report. */
    fun status(): JSONObject {
        val conn = send("/api/network/status")
        try {
            if (conn.responseCode != 200) {
                throw APIException(conn.responseCode, "Network details are unavailable. Try again later.")
            }
            if (conn.getHeaderField("Content-Encoding")?.trim()?.lowercase() !in listOf(null, "identity")) {
                throw IllegalArgumentException("Unexpected response encoding")
            }
            // Reads until just past the 16 KiB limit so oversized bodies can be rejected below.
            val body = conn.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // The loop can enter while 16384 bytes are held and then read up to 1024 more, so
                // output can reach 17408 bytes before the size check.
                while (output.size() <= 16 * 1024) {
                    checkCancelled()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            checkCancelled()
            if (body.size > 16 * 1024) throw IllegalArgumentException("Unexpected network response")
            return JSONObject(body.toString(Charsets.UTF_8))
        } finally {
            conn.disconnect()
            activeConnection = null
        }
    }

    data class Result(
        val latencyMs: Long,
        val downloadMbps: Double,
        val bytes: Long
    )

    /**
     * Time a status request as latency, then download up to eight 1 MiB probes within a
     * 30 second budget and report the average download rate, with progress in percent.
     */
    fun measure(progress: (Int) -> Unit): Result {
        val speedSamples = 8
        val sampleBytes = 1 shl 20
        /**
         * The 30 second budget is expressed in nanoseconds so it can be compared with
         * System.nanoTime().
         */
        val overallDeadline = System.nanoTime() + 30_000L * 1_000_000L

        val latencyStart = System.nanoTime()
        status()
        /**
         * Latency covers the whole status() call, including connecting, reading the body and
         * parsing the JSON, in milliseconds.
         */
        val latency = (System.nanoTime() - latencyStart) / 1_000_000L

        var totalBytes = 0L
        var totalNanos = 0L
        for (sample in 0 until speedSamples) {
            checkCancelled()
            // Once the budget is spent, the remaining samples are skipped rather than started.
            if (System.nanoTime() >= overallDeadline) continue
            val conn = send("/api/network/probe?bytes=$sampleBytes")
            try {
            // Timing starts before responseCode, which sends the request, so each sample includes
            // connection setup and the wait for headers.
            val sampleStartedAt = System.nanoTime()
            if (conn.responseCode != 200) {
                throw APIException(conn.responseCode, "Speed check is unavailable. Please try later.")
            }
            if (conn.getHeaderField("Content-Encoding")?.trim()?.lowercase() !in listOf(null, "identity")) {
                throw IllegalArgumentException("Unexpected probe encoding")
            }
            // A length of -1 means the server stated none; any stated length must equal the
            // requested size.
            if (conn.contentLengthLong !in listOf(-1L, sampleBytes.toLong())) {
                throw IllegalArgumentException("Unexpected probe length")
            }
            val bytesRead = conn.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                var read = 0L
                while (true) {
                    checkCancelled()
                    if (System.nanoTime() >= overallDeadline) {
                        throw APIException(408, "The speed check timed out. Try again on a stable connection.")
                    }
                    val amount = input.read(buffer)
                    if (amount < 0) break
                    read += amount
                    if (read > sampleBytes.toLong()) throw IllegalArgumentException("Unexpected probe size")
                }
                read
            }
            if (bytesRead != sampleBytes.toLong()) {
                throw IllegalArgumentException("Incomplete speed sample")
            }
            totalNanos += (System.nanoTime() - sampleStartedAt)
            totalBytes += bytesRead
            // For example, after the third sample the value is (2 + 1) * 100 / 8 = 37 by integer
            // division.
            val percent = (sample + 1) * 100 / speedSamples
            progress(percent)
            } finally {
                conn.disconnect()
                activeConnection = null
            }
        }

        checkCancelled()
        /**
         * This is reached with no data when the deadline caused every sample to be skipped.
         */
        if (totalBytes <= 0L || totalNanos <= 0L) {
            throw IllegalArgumentException("No speed sample")
        }
        /**
         * Converts to decimal megabits per second: 8 MiB in 4 s gives 8388608 * 8 / 4 / 1e6 ≈
         * 16.8.
         */
        val mbps = totalBytes * 8.0 / (totalNanos / 1_000_000_000.0) / 1_000_000.0

        return Result(latency, mbps, totalBytes)
    }
}
