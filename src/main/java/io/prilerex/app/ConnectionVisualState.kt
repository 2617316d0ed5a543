/*
 * Reduces the connection flags and state text to one visual state; moving is true only for
 * CHECKING, CONNECTING and DISCONNECTING.
 */
package io.prilerex.app

enum class ConnectionVisualState(
    val moving: Boolean,
) {
    IDLE(false),
    CHECKING(true),
    CONNECTING(true),
    CONNECTED(false),
    ATTENTION(false),
    DISCONNECTING(true);

    companion object {
        /**
         * Order matters: an active tunnel with any other state text, such as "Waiting for
         * connection", falls through to CONNECTING, and checking counts only when neither active
         * nor starting.
         */
        fun from(
            checking: Boolean,
            starting: Boolean,
            active: Boolean,
            state: String,
        ): ConnectionVisualState = when {
            active && state == "Disconnecting" -> DISCONNECTING
            active && state == "Connected" -> CONNECTED
            active && state in setOf("Connection needs attention", "Access expired") -> ATTENTION
            active || starting -> CONNECTING
            checking -> CHECKING
            else -> IDLE
        }
    }
}
