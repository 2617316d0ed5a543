/*
 * Runs a TV screen that pairs the device through a code approved on a phone, lets the user pick a
 * server region, and starts or stops the VPN through ConnectionService. A ticker on the main
 * looper copies the shared Runtime state into the views once a second while the activity is in the
 * foreground, and it also triggers pairing polls. Network work runs one job at a time on a single
 * worker thread through task, and results return through main.post. Connecting follows begin, then
 * the config check, the disclosure, VPN permission and finally create, which leases a region and
 * starts the service.
 */
package io.prilerex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

class TvActivity : Activity() {
    /**
     * main carries the ticker and every UI update from the worker. The single-thread worker makes
     * requests run in submission order and is shut down in onDestroy.
     */
    private val main = Handler(Looper.getMainLooper()); private val worker = Executors.newSingleThreadExecutor()
    private val ink = Color.rgb(244, 246, 237); private val lime = Color.rgb(217, 255, 67)
    private lateinit var state: TextView; private lateinit var detail: TextView; private lateinit var bolt: ConnectionHalo; private lateinit var code: TextView
    private lateinit var message: TextView; private lateinit var connect: Button; private lateinit var signIn: Button
    /**
     * pending holds the start response (requestId, userCode, expiresAt) while pairing; while it is
     * non-null Sign in is disabled and polling runs. tasks numbers each task so only the newest
     * clears busy. A null region means the automatic region.
     */
    private var foreground = false; private var busy = false; private var tasks = 0; private var pending: JSONObject? = null; private var verifier = ""; private var lastPoll = 0L; private var region: String? = null
    /**
     * The ticker stops reposting once foreground is false, so onResume must post it again. Because
     * lastPoll starts at 0, the first tick after pairing starts polls at once, and later polls
     * come at least 10,000 ms apart.
     */
    private val ticker = object : Runnable { override fun run() { if (!foreground) return; state.text = Runtime.state; bolt.state = ConnectionVisualState.from(false, Runtime.starting, Runtime.active, Runtime.state); detail.text = Runtime.detail; connect.text = if (Runtime.active) "Disconnect" else "Connect"; connect.isEnabled = !busy && !Runtime.starting; signIn.isEnabled = !busy && pending == null; signIn.text = if (Runtime.api.session() == null) "Sign in" else "Sign out"; if (pending != null && !busy && System.currentTimeMillis() - lastPoll >= 10_000) { lastPoll = System.currentTimeMillis(); poll() }; main.postDelayed(this, 1_000) } }
    override fun onCreate(saved: Bundle?) {
        // FLAG_SECURE keeps this window, including the pairing code, out of screenshots and
        // non-secure displays.
        super.onCreate(saved); window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 28, 48, 28); setBackgroundColor(Color.rgb(16, 18, 14)) }
        setContentView(ScrollView(this).apply { addView(root) })
        root.addView(ImageView(this).apply { setImageResource(R.drawable.prilerex_mark) }, LinearLayout.LayoutParams(48, 48))
        root.addView(label("service.example     /     TV", 25f, true)); root.addView(label("Built for speed. Designed for privacy.", 32f, true))
        root.addView(label("One account. Up to five phones, tablets, TVs and computers.", 16f, false))
        // state and detail are kept as fields because the ticker overwrites them every second.
        state = label("Disconnected", 24f, true); detail = label(Runtime.detail, 16f, false)
        root.addView(state); root.addView(detail)
        bolt = ConnectionHalo(this, Color.rgb(45, 57, 75), lime)
        root.addView(bolt, LinearLayout.LayoutParams(160, 160).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The disconnect path calls suppress before sending the "disconnect" action, as the switch
        // and begin also do for user-driven changes.
        root.addView(row); connect = button("Connect") { if (Runtime.active) { Runtime.launchConnection.suppress(); startService(Intent(this, ConnectionService::class.java).setAction("disconnect")) } else begin() }
        // signIn decides at click time from the session, which matches the label the ticker last
        // set.
        row.addView(connect); row.addView(button("Server location") { locations() }); signIn = button("Sign in") { if (Runtime.api.session() == null) pair() else signOut() }; row.addView(signIn)
        code = label("To sign in, choose Sign in and approve the code on your phone.", 20f, true); root.addView(code)
        // Each read and write builds a new ConnectionPreferences, and toggling also calls suppress
        // on the launch connection.
        root.addView(Switch(this).apply { text = "Connect on app launch"; textSize = 18f; setTextColor(ink); isChecked = ConnectionPreferences(this@TvActivity).connectOnLaunch; setOnCheckedChangeListener { _, value -> ConnectionPreferences(this@TvActivity).connectOnLaunch = value; Runtime.launchConnection.suppress() }; isFocusable = true; minHeight = 56 })
        root.addView(label("Auto-connect tries once when this app starts, after sign-in, disclosure and VPN permission are set up. It does not run at TV boot.", 14f, false))
        root.addView(button("VPN data disclosure") { VpnDisclosure.show(this, requestConsent = false) })
        root.addView(label("WireGuard · Beta 0.6.0-beta\nManage devices: service.example/account  •  Privacy: service.example/privacy", 14f, false))
        // The polite live region lets accessibility services announce errors and status text.
        // Focusing connect gives D-pad navigation a starting point.
        message = label("", 16f, false); message.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; root.addView(message); connect.requestFocus()
    }
    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(this).apply { text = value; textSize = size; setTextColor(ink); setPadding(0, 8, 0, 8); if (bold) setTypeface(null, Typeface.BOLD) }
    /**
     * Every focus change replaces the background with a new drawable. A focused button gets a lime
     * fill, a 3-pixel white stroke and dark text.
     */
    private fun button(title: String, action: () -> Unit) = Button(this).apply { text = title; textSize = 17f; isAllCaps = false; isFocusable = true; isFocusableInTouchMode = true; minWidth = 180; minHeight = 58; setTextColor(ink); background = GradientDrawable().apply { setColor(Color.rgb(38, 45, 30)); cornerRadius = 12f }; layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 8, 14, 8) }; setOnFocusChangeListener { _, focused -> setTextColor(if (focused) Color.rgb(23, 26, 20) else ink); background = GradientDrawable().apply { setColor(if (focused) lime else Color.rgb(38, 45, 30)); cornerRadius = 12f; setStroke(if (focused) 3 else 0, Color.WHITE) } }; setOnClickListener { action() } }
    /**
     * consume receives five conditions: the launch preference, a session, an accepted disclosure,
     * granted VPN permission (prepare returns null) and an idle state. When it returns true,
     * create runs directly and skips the vpnReady check in begin.
     */
    override fun onResume() { super.onResume(); foreground = true; main.post(ticker); if (Runtime.launchConnection.consume(ConnectionPreferences(this).connectOnLaunch, Runtime.api.session() != null, VpnDisclosure.accepted(this), VpnService.prepare(this) == null, !busy && !Runtime.active && !Runtime.starting)) create() }
    /**
     * onDestroy drops queued posts and interrupts the worker. Posted callbacks that may still run
     * check isDestroyed before touching views.
     */
    override fun onPause() { foreground = false; main.removeCallbacks(ticker); super.onPause() }; override fun onDestroy() { main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy() }
    /**
     * busy is set on the main thread and cleared by the newest task's posted message, so it is only
     * read and written there. A second call while a task runs is dropped silently rather than
     * queued. Only APIException messages reach the user, and every other failure shows one generic
     * network text.
     */
    private fun task(work: () -> Unit) { if (busy || isDestroyed) return; busy = true; val run = ++tasks; message.text = ""; worker.execute { try { work() } catch (error: Exception) { main.post { if (!isDestroyed) message.text = if (error is APIException) error.message else "Could not complete the request. Check your network and retry." } } finally { main.post { if (run == tasks) busy = false } } } }
    // The verifier stays on the TV; the server only receives its SHA-256 challenge until polling.
    private fun pair() = task { val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }; val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING); val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING); val response = Runtime.api.request("/api/mobile/start", "POST", JSONObject().put("challenge", challenge).put("publicKey", Runtime.keys().publicKey.toBase64()).put("deviceName", "TV · ${Build.MANUFACTURER} ${Build.MODEL}".take(80)).put("platform", "android_tv"), authenticated = false); main.post { if (!isDestroyed) { pending = response; this.verifier = verifier; code.text = "On your phone, visit service.example/activate\nSign in and enter: ${response.getString("userCode")}\nThis code expires in 10 minutes." } } }
    /**
     * expiresAt is in seconds and is compared with milliseconds divided by 1000. For example,
     * expiresAt 1000 and a clock of 1,000,500 ms give 1000 ≤ 1000, so the code counts as expired.
     * A missing expiresAt reads as 0 and expires at once. Any status other than "approved" changes
     * nothing, and the ticker retries later.
     */
    private fun poll() { val current = pending ?: return; if (current.optLong("expiresAt") <= System.currentTimeMillis() / 1000L) { pending = null; code.text = "Code expired. Choose Sign in to start again."; return }; task { val response = Runtime.api.request("/api/mobile/poll", "POST", JSONObject().put("requestId", current.getString("requestId")).put("verifier", verifier), authenticated = false); if (response.optString("status") == "approved") { Runtime.api.saveSession(response); main.post { pending = null; verifier = ""; code.text = "Device approved. Choose Connect to start your VPN." } } } }
    /**
     * Without a session, Connect starts pairing instead. The posted step clears busy itself so
     * that create, reached through permission, passes its busy guard. The 503 APIException text is
     * what task shows the user.
     */
    private fun begin() { Runtime.launchConnection.suppress(); if (Runtime.api.session() == null) { pair(); return }; if (busy || Runtime.starting) return; task { if (!Runtime.api.request("/api/mobile/config").optBoolean("vpnReady")) throw APIException(503, "VPN access is not open yet. Device acceptance testing is pending."); main.post { if (isDestroyed) return@post; busy = false; if (VpnDisclosure.accepted(this@TvActivity)) permission() else VpnDisclosure.show(this@TvActivity, requestConsent = true) { permission() } } } }
    /**
     * Request code 42 links this consent dialog to onActivityResult.
     */
    private fun permission() { val intent = VpnService.prepare(this) ; if (intent == null) create() else startActivityForResult(intent, 42) }
    /**
     * Only RESULT_OK for request 42 continues; a cancelled consent leaves the state unchanged.
     */
    @Deprecated("Android callback") override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 42 && resultCode == RESULT_OK) create() }
    /**
     * starting is set on the worker before the lease, so the ticker disables Connect during it. If
     * the lease throws, starting is reset and the error is rethrown for task to report. If
     * startForegroundService fails, starting is reset as well. A successful start leaves starting
     * set.
     */
    private fun create() { if (busy || Runtime.active || Runtime.starting) return; task { Runtime.starting = true; try { Runtime.lease(region); main.post { try { startForegroundService(Intent(this@TvActivity, ConnectionService::class.java)) } catch (_: Exception) { Runtime.starting = false; message.text = "The TV could not start its VPN service." } } } catch (error: Exception) { Runtime.starting = false; throw error } } }
    /**
     * labels and preferredRegions are parallel lists, and index 0 pairs "Automatic free region"
     * with null. Without canSelect, only that entry appears. With two regions the dialog has three
     * items, and choosing index 2 stores the second region's "region" value. The choice takes
     * effect when create next leases.
     */
    private fun locations() { if (Runtime.active || Runtime.starting) { message.text = "Disconnect before changing server location."; return }; if (Runtime.api.session() == null) { message.text = "Sign in to check server locations."; return }; task { val response = Runtime.api.request("/api/vpn/regions"); val values = response.getJSONArray("regions"); main.post { if (isDestroyed) return@post; val canChooseServer = response.optBoolean("canSelect"); val labels = mutableListOf("Automatic free region"); val preferredRegions = mutableListOf<String?>(null); if (canChooseServer) for (index in 0 until values.length()) { labels += values.getJSONObject(index).getString("city"); preferredRegions += values.getJSONObject(index).getString("region") }; AlertDialog.Builder(this).setTitle(if (canChooseServer) "Server location" else "Free plan · automatic location").setItems(labels.toTypedArray()) { _, index -> region = preferredRegions[index]; message.text = "Next connection: ${labels[index]}" }.setNegativeButton("Cancel", null).show() } } }
    /**
     * The logout request comes before clearSession, so if the request throws, the session is kept
     * and task shows the error. A successful sign-out also turns off connect-on-launch and clears
     * pending and region.
     */
    private fun signOut() { if (Runtime.active || Runtime.starting) { message.text = "Disconnect before signing out."; return }; task { Runtime.api.request("/api/mobile/logout", "POST", JSONObject()); Runtime.api.clearSession(); ConnectionPreferences(this).connectOnLaunch = false; main.post { pending = null; region = null; code.text = "Signed out of this TV." } } }
}
