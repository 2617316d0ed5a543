/*
 * Turns consecutive confirmed observations into the milliseconds between them, counting only gaps
 * of 1 to 15,000 ms.
 */
package io.prilerex.app

class ProtectionClock {
    private var previous: Long? = null

    fun observe(confirmed: Boolean, elapsed: Long): Long {
        val last = previous
        previous = if (confirmed) elapsed else null
        return if (confirmed && last != null) {
            (elapsed - last).takeIf { it in 1..15_000 } ?: 0L
        } else 0L
    }
}
