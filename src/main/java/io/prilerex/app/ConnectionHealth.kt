/*
 * Classifies a connection from timing values and a renewal-failure flag, which renewed and
 * renewalFailed toggle.
 */
package io.prilerex.app

/** Local renewal health. */
class ConnectionHealth {
    private var renewalFailed = false

    fun renewed() {
        renewalFailed = false
    }

    fun renewalFailed() {
        renewalFailed = true
    }

    fun status(
        nowMillis: Long,
        startedAt: Long,
        handshakeMillis: Long,
        expiresAtSeconds: Long,
    ): Status = when {
        // Order matters: expiry, compared in whole seconds, wins over a failed renewal. A
        // handshake that is not after startedAt, lies in the future, or is 180 seconds old counts
        // as WAITING.
        expiresAtSeconds <= nowMillis / 1_000L -> Status.EXPIRED
        renewalFailed -> Status.RENEWAL_FAILED
        handshakeMillis <= startedAt || handshakeMillis > nowMillis -> Status.WAITING
        nowMillis - handshakeMillis >= 180_000L -> Status.WAITING
        else -> Status.CONNECTED
    }

    enum class Status { CONNECTED, WAITING, RENEWAL_FAILED, EXPIRED }
}
