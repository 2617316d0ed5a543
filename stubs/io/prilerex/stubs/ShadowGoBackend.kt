/*
 * Stand-in for the WireGuard tunnel device. GoBackend needs the native wg-go library and a kernel
 * tunnel; under Robolectric this shadow replaces only that part, so the app keeps the real
 * GoBackend(context). It takes the parsed Config up and down, and each statistics call is one
 * handshake with the config's peers (an initiation of 148 bytes sent, a response of 92 received).
 */
package io.prilerex.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Volatile var config: Config? = null
        private set
    private var handshakes = 0L

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP && config == null) throw IllegalArgumentException("No configuration")
        this.config = if (state == Tunnel.State.UP) config else null
        handshakes = 0
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = ReflectionHelpers.callConstructor(Statistics::class.java)
        val running = config ?: return statistics
        handshakes++
        running.peers.forEach { peer ->
            ReflectionHelpers.callInstanceMethod<Any>(statistics, "add",
                ClassParameter.from(Key::class.java, peer.publicKey),
                ClassParameter.from(Long::class.javaPrimitiveType, 92 * handshakes),
                ClassParameter.from(Long::class.javaPrimitiveType, 148 * handshakes),
                ClassParameter.from(Long::class.javaPrimitiveType, System.currentTimeMillis()))
        }
        return statistics
    }
}
