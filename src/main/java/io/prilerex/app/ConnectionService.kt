/*
 * Runs the VPN tunnel as a foreground service. A start command posts a notification, then the
 * single worker thread reads the saved lease, builds a WireGuard configuration from it and brings
 * the tunnel up. Once the tunnel is up, tick runs on that same thread every three seconds: it
 * copies traffic counters, renews the lease, and turns ConnectionHealth's verdict into the shared
 * Runtime state text and the notification. Setup, tick and disconnect all run on the one worker,
 * so lease, nextRenew and startedAt are used by one thread at a time. disconnect and onDestroy
 * both take the tunnel down and reset the Runtime flags, but only disconnect clears the stored
 * lease and ends the server session.
 */
package io.prilerex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ConnectionService : Service() {
    /**
     * One thread runs setup, every tick and requested disconnects, so these never overlap.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val health = ConnectionHealth()
    private val protectionHistory by lazy { ProtectionHistory(this) }
    /**
     * Parsed lease used by tick; renewal changes its expiresAt in place.
     */
    private var lease: JSONObject? = null
    /**
     * Epoch milliseconds when the next renewal attempt is due: 5 minutes after start, 30 seconds
     * after a failed attempt, or 5 minutes after a success.
     */
    private var nextRenew = 0L
    private var startedAt = 0L
    /**
     * Once set, every later start command that is not a disconnect returns at once.
     */
    private var startQueued = false

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("bolt-vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Teardown is queued on the worker rather than run here, so it happens after any setup or
        // tick already queued.
        if (intent?.action == "disconnect") {
            Runtime.launchConnection.suppress()
            worker.execute { disconnect() }
            return START_NOT_STICKY
        }
        if (startQueued) return START_NOT_STICKY
        startQueued = true
        Runtime.starting = true
        val startingNotification = notification("Starting encrypted tunnel…")
        try {
            // On API 34 and above, startForeground is passed the system-exempted foreground
            // service type; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(7, startingNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } else {
                startForeground(7, startingNotification)
            }
        } catch (error: Exception) {
            Runtime.starting = false
            Runtime.state = "Could not start VPN"
            Runtime.detail = "Allow VPN access in Android Settings, then try again."
            stopSelf()
            return START_NOT_STICKY
        }
        worker.execute {
            try {
                // A missing lease throws, which lands in the catch below; that catch reports a
                // failure and tears down without showing "Disconnected".
                val savedLease = Runtime.vault.get("lease") ?: throw IllegalStateException()
                val parsed = JSONObject(savedLease)
                lease = parsed
                // expiresAt is in seconds and must be strictly later than now. For example,
                // expiresAt 1000 fails when now is 1000 s. A missing expiresAt reads as 0 and
                // always fails.
                if (!VpnDisclosure.accepted(this) ||
                    parsed.optLong("expiresAt") <= System.currentTimeMillis() / 1000L
                ) {
                    throw IllegalStateException("Check failed.")
                }
                val savedExclusions = ConnectionPreferences(this).excludedApps
                // Keeps only saved packages that are installed and enabled; a package that cannot
                // be found is dropped.
                val exclusions = savedExclusions.filter { packageName ->
                    try {
                        packageManager.getApplicationInfo(packageName, 0).enabled
                    } catch (error: PackageManager.NameNotFoundException) {
                        false
                    }
                }.toSet()
                // The size of the policy's result is what the status text reports as bypassing
                // apps.
                val effectiveExclusions = SplitTunnelPolicy.exclusions(
                    savedExclusions,
                    exclusions,
                    packageName,
                )
                Runtime.bypassedApps = effectiveExclusions.size
                // Builds INI-style WireGuard text: AllowedIPs sends all IPv4 and IPv6 traffic to
                // the peer, and keepalive is 25 s. getString throws when a lease field is missing,
                // which fails the start.
                val configuration = "[Interface]\nPrivateKey = ${Runtime.keys().privateKey.toBase64()}\n" +
                    "Address = ${parsed.getString("address")}\n" +
                    "DNS = ${parsed.getString("dns")}\n" +
                    "MTU = 1280\n" +
                    SplitTunnelPolicy.configurationLine(effectiveExclusions) +
                    "\n[Peer]\nPublicKey = ${parsed.getString("serverPublicKey")}\n" +
                    "Endpoint = ${parsed.getString("endpoint")}\n" +
                    "AllowedIPs = 0.0.0.0/0, ::/0\n" +
                    "PersistentKeepalive = 25\n"
                Runtime.state = "Establishing connection"
                Runtime.detail = "Waiting for a verified WireGuard handshake."
                // If parsing or setState throws, Runtime.active stays false and the catch tears
                // down.
                Runtime.backend.setState(
                    Runtime.tunnel,
                    Tunnel.State.UP,
                    Config.parse(ByteArrayInputStream(configuration.toByteArray())),
                )
                Runtime.active = true
                Runtime.starting = false
                startedAt = System.currentTimeMillis()
                // The first renewal is due 300000 ms, or 5 minutes, after the tunnel comes up.
                nextRenew = startedAt + 300_000
                // The first tick runs after 1 s, then each one 3 s after the previous finishes;
                // ticks queue on the same worker as disconnect tasks.
                worker.scheduleWithFixedDelay(::tick, 1, 3, TimeUnit.SECONDS)
            } catch (error: Exception) {
                Runtime.state = "Connection failed"
                Runtime.detail = "The tunnel could not start. Please reconnect."
                // Passing false keeps the failure text instead of replacing it with
                // "Disconnected".
                disconnect(false)
            }
        }
        return START_NOT_STICKY
    }

    private fun tick() {
        // With no lease there is nothing to monitor, so tick returns without stopping anything.
        val currentLease = lease ?: return
        // If Runtime.active was cleared elsewhere, the tick tears the service down.
        if (!Runtime.active) {
            disconnect()
            return
        }
        try {
            val statistics = Runtime.backend.getStatistics(Runtime.tunnel)
            Runtime.downloaded = statistics.totalRx()
            Runtime.uploaded = statistics.totalTx()
            // Takes the newest handshake across peers, or 0 with no peers; for example, peers at
            // 5000 and 7000 give 7000.
            val latestHandshakeEpochMilliseconds = statistics.peers().takeIf { it.isNotEmpty() }
                ?.maxOf { key -> statistics.peer(key)?.latestHandshakeEpochMillis() ?: 0L }
                ?: 0L
            val currentTime = System.currentTimeMillis()
            if (currentTime >= nextRenew) {
                // The retry time is set to 30 s before the request, so a failure retries 30 s
                // later; a success overrides it to 5 minutes.
                nextRenew = currentTime + 30_000
                try {
                    val response = Runtime.api.request(
                        "/api/vpn/session",
                        method = "PATCH",
                        body = JSONObject().put("sessionId", currentLease.getString("sessionId")),
                    )
                    // Writes the new expiry both in memory and in the vault, so a later start
                    // reads the renewed lease.
                    currentLease.put("expiresAt", response.getLong("expiresAt"))
                    Runtime.vault.set("lease", currentLease.toString())
                    health.renewed()
                    nextRenew = currentTime + 300_000
                } catch (error: Exception) {
                    health.renewalFailed()
                }
            }
            // Only CONNECTED produces the "Connected" state, which is the only state recorded as
            // protected below.
            when (
                health.status(
                    currentTime,
                    startedAt,
                    latestHandshakeEpochMilliseconds,
                    currentLease.optLong("expiresAt"),
                )
            ) {
                ConnectionHealth.Status.CONNECTED -> {
                    Runtime.state = "Connected"
                    Runtime.detail = "${currentLease.optString("city")} · WireGuard" +
                        if (Runtime.bypassedApps > 0) {
                            " · ${Runtime.bypassedApps} apps bypass VPN"
                        } else {
                            " · All apps routed"
                        }
                }
                ConnectionHealth.Status.WAITING -> {
                    Runtime.state = "Waiting for connection"
                    Runtime.detail = "The VPN route is active, but a current handshake is not confirmed."
                }
                ConnectionHealth.Status.RENEWAL_FAILED -> {
                    Runtime.state = "Connection needs attention"
                    Runtime.detail = "Could not renew access. Reconnect, or disconnect to restore your normal network."
                }
                ConnectionHealth.Status.EXPIRED -> {
                    Runtime.state = "Access expired"
                    Runtime.detail = "The VPN route remains active while the service runs. Reconnect to renew access."
                }
            }
            protectionHistory.observe(Runtime.state == "Connected")
            // Uses id 7, the same as startForeground, so this replaces the foreground
            // notification.
            getSystemService(NotificationManager::class.java).notify(7, notification(
                Runtime.state + if (Runtime.bypassedApps > 0) " · ${Runtime.bypassedApps} apps bypass VPN" else ""
            ))
        } catch (error: Exception) {
            protectionHistory.observe(false)
            Runtime.state = "Connection needs attention"
            Runtime.detail = "Unable to confirm the tunnel. Reconnect to check your access."
        }
    }

    private fun notification(message: String): Notification {
        // Tapping opens TvActivity on leanback devices and MainActivity otherwise; request codes 0
        // and 1 keep the two PendingIntents distinct.
        val openApplication = PendingIntent.getActivity(
            this,
            0,
            Intent(
                this,
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                    TvActivity::class.java
                } else {
                    MainActivity::class.java
                },
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The Disconnect button re-enters onStartCommand with the "disconnect" action.
        val disconnectIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, ConnectionService::class.java).setAction("disconnect"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, "bolt-vpn")
            .setSmallIcon(R.drawable.ic_bolt)
            .setContentTitle("PrileRex")
            .setContentText(message)
            .setContentIntent(openApplication)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Disconnect", disconnectIntent).build())
            .build()
    }

    /**
     * Callers pass false to keep a failure message they have already set.
     */
    private fun disconnect(showDisconnected: Boolean = true) {
        protectionHistory.observe(false)
        // Wrapped in runCatching so that a tunnel that never came up does not block the rest of
        // teardown.
        runCatching { Runtime.backend.setState(Runtime.tunnel, Tunnel.State.DOWN, null) }
        Runtime.active = false
        Runtime.starting = false
        Runtime.bypassedApps = 0
        // The session ID is read before the lease is cleared; DELETE is sent only when an ID
        // exists, and any failure is ignored.
        val sessionId = lease?.optString("sessionId")
        lease = null
        // With the stored lease cleared, a later start throws at the vault read until a new lease
        // is saved.
        Runtime.vault.set("lease", null)
        if (showDisconnected) {
            Runtime.state = "Disconnected"
            Runtime.detail = "Your connection is not protected by PrileRex."
        }
        if (!sessionId.isNullOrEmpty()) {
            runCatching {
                Runtime.api.request("/api/vpn/session", method = "DELETE", body = JSONObject().put("sessionId", sessionId))
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the tunnel and flag reset for teardown that does not go through disconnect;
     * shutdownNow drops queued ticks.
     */
    override fun onDestroy() {
        protectionHistory.observe(false)
        worker.shutdownNow()
        runCatching { Runtime.backend.setState(Runtime.tunnel, Tunnel.State.DOWN, null) }
        Runtime.active = false
        Runtime.starting = false
        Runtime.bypassedApps = 0
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
