/*
 * Drives the whole phone interface from one activity by rebuilding the screen from its fields on
 * every change: render() makes a fresh BoltUi and calls the builder for the current page. Network
 * calls run on the cached worker pool and post their results back through the main handler, which
 * stores them and renders again if the matching page is still shown. task() holds a single busy
 * flag so that only one user-started request runs at a time. Connecting runs begin(), then the
 * disclosure, then permission(), then create(), which stores a lease and starts ConnectionService.
 * The one-second ticker then mirrors the service's progress from the shared Runtime object.
 */
package io.prilerex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONObject

private const val NETWORK_UNAVAILABLE = "Network details are unavailable. Try again later."

/**
 * The phone app: sign-in while no session is stored, then the signed-in pages. It is the real-app
 * twin of PreviewActivity, with TvActivity's flows for connecting and signing out.
 */
class MainActivity : Activity() {
    /**
     * Every background result is posted through this handler, so the page fields are only ever
     * changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shut down in onDestroy, so work queued after that point is rejected.
     */
    private val worker = Executors.newCachedThreadPool()
    private val preferences by lazy { ConnectionPreferences(this) }
    private lateinit var ui: BoltUi
    private lateinit var body: LinearLayout
    private lateinit var signIn: AppSignIn
    /**
     * Saved in onSaveInstanceState, together with region and location.
     */
    private var page = BoltPage.HOME
    private var region: String? = null
    private var location = "Random region"
    private var foreground = false
    private var busy = false
    /**
     * Counts task() calls; the task that was started last is the only one that may clear busy.
     */
    private var tasks = 0
    /**
     * While true, ConnectionVisualState.from reports the readiness check as CHECKING, before
     * Runtime.starting is set.
     */
    private var checking = false
    private var message = ""
    private var state: TextView? = null
    private var detail: TextView? = null
    private var lastVisual: ConnectionVisualState? = null
    private var account: JSONObject? = null
    private var regions: JSONObject? = null
    private var network: JSONObject? = null
    private var networkLoading = false
    private var networkFailed = false
    private var originalIP: String? = null
    private var nodeIP: String? = null
    private var speedRun: NetworkDiagnostics? = null
    private var speedProgress = 0
    private var speed: NetworkDiagnostics.Result? = null

    /**
     * Runs every second while in the foreground and shows Runtime on Home. A change to Connected
     * checks the public IP again, so the VPN node IP appears beside the original one.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Returns without posting again, so the chain ends once onPause has cleared
            // foreground.
            if (!foreground) return
            val visual = ConnectionVisualState.from(checking, Runtime.starting, Runtime.active, Runtime.state)
            state?.text = Runtime.state
            detail?.text = Runtime.detail
            ui.connectionState(visual)
            // Only the change into CONNECTED triggers a check; staying connected does not re-query
            // every second.
            if (visual != lastVisual && visual == ConnectionVisualState.CONNECTED) checkNetwork()
            lastVisual = visual
            main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // A missing or unknown saved name falls back to HOME.
        page = BoltPage.entries.firstOrNull { it.name == saved?.getString("page") } ?: BoltPage.HOME
        region = saved?.getString("region")
        location = saved?.getString("location") ?: location
        // Sign-in redraws only while it is shown; completion opens Home with the account loaded.
        signIn = AppSignIn(this, { if (Runtime.api.session() == null) render() }, {
            page = BoltPage.HOME
            render()
        })
        render()
        // A cold start from the callback link carries the link in the launch intent rather than in
        // onNewIntent.
        signIn.accept(intent?.data)
    }

    /** The sign-in callback link reaches the running activity here (singleTask). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        signIn.accept(intent.data)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("page", page.name)
        out.putString("region", region)
        out.putString("location", location)
    }

    /**
     * Auto-connect gets every launch precondition, as on the TV, and is decided once per process.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        ui.motionEnabled(true)
        // Paired with removeCallbacks in onPause, so each resume restarts one ticker chain.
        main.post(ticker)
        if (Runtime.launchConnection.consume(
                preferences.connectOnLaunch,
                Runtime.api.session() != null,
                VpnDisclosure.accepted(this),
                VpnService.prepare(this) == null,
                !busy && !Runtime.active && !Runtime.starting,
            )
        ) create()
    }

    override fun onPause() {
        foreground = false
        ui.motionEnabled(false)
        main.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        signIn.close()
        // Handler messages are removed after the cancel, and shutdownNow interrupts the workers;
        // callbacks that are already queued still check isDestroyed before rendering.
        speedRun?.cancel()
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.onDestroy()
    }

    /** Request 42 is the VPN permission, 43 the offline preview. */
    @Deprecated("Android callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 42 && resultCode == RESULT_OK) create()
        if (requestCode == 43 && resultCode == RESULT_OK) render()
    }

    private fun setDark(dark: Boolean) {
        BoltUi.saveDark(this, dark)
        render()
    }

    /** Leaving the Speed page cancels a run in progress; the account and the regions load on arrival. */
    private fun go(destination: BoltPage) {
        if (destination != BoltPage.SPEED) {
            speedRun?.cancel()
            speedRun = null
        }
        page = destination
        message = ""
        if (destination in listOf(BoltPage.ACCOUNT, BoltPage.PLANS) && account == null) loadAccount()
        if (destination == BoltPage.LOCATIONS) loadRegions()
        render()
    }

    private fun preview() = startActivityForResult(Intent(this, PreviewActivity::class.java), 43)

    private fun render() {
        // A new BoltUi on each render picks up a changed dark setting.
        ui = BoltUi(this, BoltUi.isDark(this))
        // Cleared so the ticker never writes into views from an earlier screen; home() assigns
        // them again.
        state = null
        detail = null
        ui.motionEnabled(foreground)
        // With no stored session, the chosen page is ignored and the sign-in form is shown in its
        // place.
        if (Runtime.api.session() == null) {
            // Signed out, every tab leads to the offline preview.
            body = ui.screen(BoltPage.HOME, "", { preview() }, { setDark(!ui.dark) })
            signIn.render(ui, body)
            ui.button(body, "Explore the app first", false, 18) { preview() }
            return
        }
        body = ui.screen(page, "", { go(it) }, { setDark(!ui.dark) })
        // Put above the page content. go() clears it, so a message survives only until the next
        // navigation.
        if (message.isNotEmpty()) ui.add(body, ui.text(message, 14f, true), 4)
        when (page) {
            BoltPage.HOME -> home()
            BoltPage.LOCATIONS -> locations()
            BoltPage.PLANS -> plans()
            BoltPage.ADDONS -> addons()
            BoltPage.SPEED -> speed()
            BoltPage.ACCOUNT -> account()
            BoltPage.HELP -> help()
            BoltPage.SETTINGS -> settings()
        }
    }

    /**
     * Only APIException messages reach the user, as on the TV; a second call while a task runs is
     * dropped, and only the newest task's end clears busy.
     */
    private fun task(work: () -> Unit) {
        if (busy || isDestroyed) return
        busy = true
        // Example: begin() starts task 1 and clears busy early, and create() then starts task 2.
        // When task 1's finally runs later, 1 != 2, so busy stays set for task 2.
        val run = ++tasks
        message = ""
        worker.execute {
            try {
                work()
            } catch (error: Exception) {
                // This post is queued before the finally's post, so the message is rendered while
                // busy is still set.
                main.post {
                    message = if (error is APIException) error.message.orEmpty()
                    else "Could not complete the request. Check your network and retry."
                    if (!isDestroyed) render()
                }
            } finally {
                main.post {
                    if (run == tasks) busy = false
                    // Always cleared, including when the work failed, so a failed readiness check
                    // leaves the CHECKING state.
                    checking = false
                }
            }
        }
    }

    /** Loads the authenticated configuration: e-mail, membership, pricing and regions. */
    private fun loadAccount() = worker.execute {
        // Runs outside task(), so it neither sets busy nor is dropped by it. A failure is silent
        // and leaves account null, and the pages then show their loading text.
        runCatching { Runtime.api.request("/api/mobile/config") }.onSuccess { loaded ->
            main.post {
                account = loaded
                if (!isDestroyed && page in listOf(BoltPage.ACCOUNT, BoltPage.PLANS)) render()
            }
        }
    }

    /**
     * Goes through task(), so it is skipped while another request holds busy, and a failure shows
     * its message on the page.
     */
    private fun loadRegions() = task {
        val loaded = Runtime.api.request("/api/vpn/regions")
        main.post {
            regions = loaded
            if (!isDestroyed && page == BoltPage.LOCATIONS) render()
        }
    }

    private fun dialog(title: String, text: String) =
        AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("Done", null).show()

    private fun protocol() = dialog("WireGuard",
        "PrileRex connects with WireGuard, a modern encrypted VPN protocol. Connected is shown only after a current handshake.")

    private fun browse(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun home() {
        ui.eyebrow(body, "YOUR CONNECTION", true)
        state = ui.text(Runtime.state, 32f, true).apply { gravity = Gravity.CENTER; ui.add(body, this, 8) }
        detail = ui.text(Runtime.detail, 12f, false, ui.muted).apply { gravity = Gravity.CENTER; ui.add(body, this, 6) }
        ui.power(body, Runtime.active, true, "Connect or disconnect the VPN", { go(BoltPage.LOCATIONS) }) {
            if (Runtime.active) disconnect() else begin()
        }
        ui.connectionState(ConnectionVisualState.from(checking, Runtime.starting, Runtime.active, Runtime.state))
        ui.text(location, 12f, false, ui.muted).apply { gravity = Gravity.CENTER; ui.add(body, this, 10) }
        // networkFailed is never reset here, so after one failure the page stops checking on its
        // own; the refresh callback calls checkNetwork directly.
        if (network == null && !networkLoading && !networkFailed) checkNetwork()
        val days = ProtectionHistory(this).days()
        DashboardViews(ui, this).apply {
            network(body, network, networkLoading, originalIP, nodeIP) {
                // Rendering right away shows the loading state while the check runs.
                checkNetwork()
                render()
            }
            // Sums the second value of every day entry into one total for the summary row.
            activitySummary(body, DashboardViews.duration(days.sumOf { it.second }), {
                val chart = ui.column().apply { setPadding(ui.dp(20), 0, ui.dp(20), 0) }
                history(chart, days)
                AlertDialog.Builder(this@MainActivity).setTitle("Time protected · past 7 days")
                    .setView(chart).setPositiveButton("Done", null).show()
            }, { protocol() })
        }
    }

    /** Checked while disconnected, the IP is the original one; checked while connected, the VPN node's. */
    private fun checkNetwork() {
        if (networkLoading) return
        networkLoading = true
        // Read before the worker starts, so the result is stored by the state at request time. A
        // check begun just before connecting fills originalIP.
        val connected = Runtime.active
        worker.execute {
            val result = runCatching { NetworkDiagnostics().status() }
            main.post {
                networkLoading = false
                result.onSuccess {
                    network = it
                    if (connected) nodeIP = it.optString("ip") else originalIP = it.optString("ip")
                    // Clears only its own failure text and leaves other messages in place.
                    if (message == NETWORK_UNAVAILABLE) message = ""
                }.onFailure {
                    networkFailed = true
                    message = NETWORK_UNAVAILABLE
                }
                if (!isDestroyed && page == BoltPage.HOME) render()
            }
        }
    }

    private fun disconnect() {
        // suppress() stops a later launch attempt from reconnecting after a manual disconnect.
        Runtime.launchConnection.suppress()
        // Set at once so the ticker shows it before the service has answered.
        Runtime.state = "Disconnecting"
        startService(Intent(this, ConnectionService::class.java).setAction("disconnect"))
    }

    /** The readiness check shows as CHECKING; disclosure consent comes before the VPN permission. */
    private fun begin() {
        // Suppressed even when the call returns early, so a manual tap always ends any pending
        // launch connection.
        Runtime.launchConnection.suppress()
        if (busy || Runtime.starting) return
        checking = true
        task {
            // Thrown as an APIException, so task() shows this exact message to the user.
            if (!Runtime.api.request("/api/mobile/config").optBoolean("vpnReady")) {
                throw APIException(503, "VPN access is not open yet. Device acceptance testing is pending.")
            }
            main.post {
                if (isDestroyed) return@post
                // Cleared here rather than in the finally, because create() returns at once while
                // busy is set and this post runs first.
                busy = false
                checking = false
                if (VpnDisclosure.accepted(this)) permission() else VpnDisclosure.show(this, requestConsent = true) { permission() }
            }
        }
    }

    private fun permission() {
        val intent = VpnService.prepare(this)
        // A null intent means permission is already held; otherwise the result comes back as
        // request 42.
        if (intent == null) create() else startActivityForResult(intent, 42)
    }

    /**
     * As on the TV, readiness is checked again, the lease is stored in the vault before the service
     * starts, and every failure resets starting.
     */
    private fun create() {
        if (busy || Runtime.active || Runtime.starting) return
        // Read on the main thread before the worker starts, so a later choice cannot change this
        // lease.
        val chosen = region
        task {
            Runtime.starting = true
            try {
                Runtime.lease(chosen)
                main.post {
                    try {
                        // If this fails, Runtime.starting is reset and a message is shown. A lease
                        // that was already stored stays in the vault.
                        startForegroundService(Intent(this, ConnectionService::class.java))
                    } catch (_: Exception) {
                        Runtime.starting = false
                        message = "The VPN service could not start."
                        render()
                    }
                }
            } catch (error: Exception) {
                // Reset before rethrowing, so task() still shows the error message and the ticker
                // leaves the starting state.
                Runtime.starting = false
                throw error
            }
        }
    }

    /** Recently chosen regions come first; a free account gets the automatic region only. */
    private fun locations() {
        ui.heading(body, "Locations", "Choose where your connection appears from.", "FIND YOUR NEXT STOP")
        // Offered before the regions have loaded and to free accounts as well, with a null region
        // id.
        ui.row(body, "bolt", "Random region", "Automatic selection · a healthy region", 16, true) { choose(null, "Random region") }
        val loaded = regions
        if (loaded == null) {
            ui.add(body, ui.text("Loading locations…", 14f, false, ui.muted), 20)
            return
        }
        if (!loaded.optBoolean("canSelect")) {
            ui.add(body, ui.text("Free selects a healthy free region automatically. Premium lets you choose.", 14f, false, ui.muted), 20)
            ui.button(body, "Explore Premium", false) { go(BoltPage.PLANS) }
            return
        }
        ui.space(body, 24)
        ui.eyebrow(body, "ALL LOCATIONS")
        // Holds one timestamp per chosen region id and is read by the sort order and the "Recently
        // used" label.
        val recent = getSharedPreferences("bolt-recent-regions", Context.MODE_PRIVATE)
        val list = loaded.getJSONArray("regions").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            .sortedWith(RecentFirstComparator(recent))
        LocationSearch.render(this, ui, body, list.map { it.optString("city") to it.optString("region") }, {
            if (recent.contains(it)) "Recently used · $it" else it
        }) { city, id ->
            recent.edit().putLong(id, System.currentTimeMillis()).apply()
            choose(id, city)
        }
    }

    private fun choose(id: String?, label: String) {
        if (Runtime.active || Runtime.starting) {
            // Sets page directly instead of calling go(), which would clear the message set next.
            page = BoltPage.HOME
            message = "Disconnect before changing server location."
            render()
            return
        }
        region = id
        location = label
        go(BoltPage.HOME)
        // Choosing a region connects right away through the normal readiness and consent flow.
        begin()
    }

    private fun plans() {
        PlanScreen.render(ui, body, account?.optBoolean("premium") == true, account != null, account, false, {
            // Clearing both forces fresh data, and Locations reloads its list on the next arrival.
            account = null
            regions = null
            loadAccount()
            render()
        }) { cadence -> browse("https://service.example/plans" + if (cadence.isEmpty()) "" else "?cadence=$cadence") }
    }

    private fun controls() = DashboardViews(ui, this).connectionControls(
        body,
        preferences.connectOnLaunch,
        preferences.excludedApps.size,
        {
            // As on the TV, a change does not connect in this session.
            preferences.connectOnLaunch = !preferences.connectOnLaunch
            // Without this, a later resume could still start the auto-connect that was decided for
            // this process.
            Runtime.launchConnection.suppress()
            render()
        },
    ) { splitTunnel() }

    /** Launchable apps other than this one; the choice applies from the next connection. */
    private fun splitTunnel() {
        // One package can own several launcher activities, so entries are reduced to one per
        // package and then sorted by label.
        val apps = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .filter { it.first != packageName }.distinctBy { it.first }.sortedBy { it.second }
        // Edits go to a copy, so Cancel leaves the saved set untouched.
        val chosen = preferences.excludedApps.toMutableSet()
        AlertDialog.Builder(this).setTitle("Apps that bypass the VPN")
            .setMultiChoiceItems(apps.map { it.second }.toTypedArray(), apps.map { it.first in chosen }.toBooleanArray()) { _, index, checked ->
                if (checked) chosen += apps[index].first else chosen -= apps[index].first
            }
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                preferences.excludedApps = chosen
                render()
            }.show()
    }

    private fun addons() {
        ui.heading(body, "Connection tools", "Connection controls for this device.", "CONNECTION TOOLS")
        controls()
        ui.space(body, 16)
        ui.eyebrow(body, "PROTECTION & PRIVACY")
        ui.row(body, "globe", "VPN protocol", "WireGuard · encrypted connection", 12) { protocol() }
        ui.row(body, "bolt", "Explore Premium", "Plan details & locations", 12) { go(BoltPage.PLANS) }
    }

    /** Each run takes a new NetworkDiagnostics, since a cancelled one refuses every request. */
    private fun speed() {
        ui.heading(body, "Speed test", "A short HTTPS download of up to 8 MiB.", "SPEED TEST")
        // Example: 93.456 Mbps is shown as "93.5".
        ui.speedDial(body, speed?.let { "%.1f".format(it.downloadMbps) } ?: "—")
        val status = when {
            speedRun != null -> "Testing… $speedProgress%"
            speed != null -> "Latency ${speed?.latencyMs} ms"
            else -> "No test has been run"
        }
        ui.text(status, 13f, false, ui.muted).apply { gravity = Gravity.CENTER; ui.add(body, this, 8) }
        ui.button(body, if (speedRun != null) "Testing…" else "Start speed test") {
            val run = NetworkDiagnostics()
            // The identity checks below drop progress and results from a run that go() cancelled
            // or that has since been replaced.
            speedRun = run
            speedProgress = 0
            message = ""
            render()
            worker.execute {
                // Each progress report redraws the page, so the status line shows the new
                // percentage.
                val result = runCatching { run.measure { percent -> main.post { if (speedRun === run) { speedProgress = percent; render() } } } }
                main.post {
                    if (speedRun !== run) return@post
                    speedRun = null
                    result.onSuccess { speed = it }.onFailure {
                        message = if (it is APIException) it.message.orEmpty() else "The speed check could not finish. Try again."
                    }
                    if (!isDestroyed) render()
                }
            }
        }.isEnabled = speedRun == null
    }

    private fun account() {
        ui.heading(body, "Your profile", "Your account on this device.", "YOUR PRILEREX ACCOUNT")
        ui.row(body, "user", account?.optString("email") ?: "Loading account…",
            if (account?.optBoolean("premium") == true) "Premium membership" else "Free membership", 16)
        ui.card(body).apply {
            ui.eyebrow(this, "THIS CONNECTION")
            // Byte totals from the service, formatted in short units for the device's locale.
            ui.row(this, "download", Formatter.formatShortFileSize(this@MainActivity, Runtime.downloaded), "Downloaded", 12)
            ui.row(this, "upload", Formatter.formatShortFileSize(this@MainActivity, Runtime.uploaded), "Uploaded", 10)
        }
        ui.row(body, "shield", "Connection tools", "Auto-connect and split tunneling", 12) { go(BoltPage.ADDONS) }
        ui.row(body, "speed", "Speed test", "Check your current connection", 8) { go(BoltPage.SPEED) }
        ui.row(body, "help", "Help & support", "Find answers", 8) { go(BoltPage.HELP) }
        ui.row(body, "bolt", "Plans", "Membership and locations", 8) { go(BoltPage.PLANS) }
        ui.button(body, "Sign out", false, 18) { signOut() }
    }

    /** Refused while a tunnel is up or starting; also turns off connect on launch, as on the TV. */
    private fun signOut() {
        if (Runtime.active || Runtime.starting) {
            message = "Disconnect before signing out."
            render()
            return
        }
        task {
            // Sent before the local session is cleared; if it throws, the session stays and task()
            // shows the error.
            Runtime.api.request("/api/mobile/logout", "POST", JSONObject())
            Runtime.api.clearSession()
            // Turned off so the next launch of a signed-out app does not try to connect.
            preferences.connectOnLaunch = false
            main.post {
                account = null
                regions = null
                // Region and label go back to the automatic choice, so the next account does not
                // inherit them.
                region = null
                location = "Random region"
                page = BoltPage.HOME
                render()
            }
        }
    }

    private fun help() {
        ui.heading(body, "Help & support", "Support for your private connection.", "PRILEREX SUPPORT")
        ui.row(body, "help", "Connection troubleshooting", "If the VPN does not connect", 12) {
            dialog("Connection troubleshooting", "Check that your network works without the VPN, then connect again. " +
                "If the state stays at Waiting for connection, disconnect and choose another location. " +
                "If access expired, reconnect to renew it. Android’s Always-on VPN settings can keep other VPN apps from starting ours.")
        }
        ui.row(body, "user", "Contact support", "contact@service.example", 12) {
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@service.example")))
        }
        ui.row(body, "shield", "VPN data-use disclosure", "How PrileRex uses your VPN connection", 12) {
            VpnDisclosure.show(this, requestConsent = false)
        }
    }

    private fun settings() {
        ui.heading(body, "Settings", "Your connection and appearance.", "YOUR PREFERENCES")
        ui.card(body).apply {
            ui.eyebrow(this, "APPEARANCE")
            ui.appearanceSelector(this) { setDark(it) }
        }
        controls()
        ui.row(body, "shield", "VPN data-use disclosure", "Read how PrileRex uses your VPN connection", 16) {
            VpnDisclosure.show(this, requestConsent = false)
        }
        // Version name and code are taken from the build configuration.
        ui.text("PrileRex ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", 12f, false, ui.muted)
            .apply { gravity = Gravity.CENTER; ui.add(body, this, 24) }
    }
}
