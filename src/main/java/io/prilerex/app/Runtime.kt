package io.prilerex.app

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.json.JSONObject

/**
 * State shared by the activities and ConnectionService for the life of the process. The service's
 * worker writes the flags and texts, and the screens read them on their one-second tickers.
 */
object Runtime {
    lateinit var vault: SecureVault
    lateinit var api: ControlAPI
    lateinit var backend: Backend
    lateinit var launchConnection: LaunchConnectionPolicy
    // The one tunnel this app runs; GoBackend takes names of at most 15 characters.
    val tunnel = object : Tunnel {
        override fun getName() = "prilerex"
        override fun onStateChange(newState: Tunnel.State) = Unit
    }
    @Volatile var state = "Disconnected"
    @Volatile var detail = "Your connection is not protected by PrileRex."
    @Volatile var active = false
    @Volatile var starting = false
    @Volatile var bypassedApps = 0
    @Volatile var downloaded = 0L
    @Volatile var uploaded = 0L

    /** Runs once per process, from BoltApplication, so every value starts as a new process has it. */
    fun initialize(context: Context) {
        vault = SecureVault(context)
        api = ControlAPI(vault)
        backend = GoBackend(context)
        launchConnection = LaunchConnectionPolicy()
        state = "Disconnected"
        detail = "Your connection is not protected by PrileRex."
        active = false
        starting = false
        bypassedApps = 0
        downloaded = 0L
        uploaded = 0L
    }

    /** The device's WireGuard key pair: made on first use, then read back from the vault. */
    @Synchronized
    fun keys(): KeyPair = vault.get("private-key")?.let { KeyPair(Key.fromBase64(it)) }
        ?: KeyPair().also { vault.set("private-key", it.privateKey.toBase64()) }

    /**
     * Checks readiness again, asks for a lease for this device's key, in [region] when one is
     * chosen, and stores it in the vault for ConnectionService. Runs on a worker thread.
     */
    fun lease(region: String?) {
        if (!api.request("/api/mobile/config").optBoolean("vpnReady")) throw APIException(503, "VPN access is not open yet.")
        val session = api.session() ?: throw APIException(401, "Sign in first.")
        val request = JSONObject().put("deviceId", session.getString("deviceId")).put("publicKey", keys().publicKey.toBase64())
        region?.let { request.put("region", it) }
        vault.set("lease", api.request("/api/vpn/session", "POST", request).toString())
    }
}
