/*
 * Runs the app's sign-in screen, with either an identity provider opened in a browser or a
 * six-digit code sent by email. render builds the panel from the current state and starts a
 * one-time load of the sign-in configuration. Each network step runs through job on a single
 * background thread. Results are posted back to the main thread, and changed() is called so the
 * host can redraw. The open request, holding the requestId, verifier and email progress, is stored
 * in the vault under "app-signin" so it survives a restart until expiresAt. accept() and verify()
 * both finish in exchange(), which saves the session and calls completed().
 */
package io.prilerex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * changed is called after each state change that render shows, and completed is called once a
 * session has been saved; loadConfiguration defaults to the unauthenticated config endpoint.
 */
class AppSignIn(
    private val activity: Activity,
    private val changed: () -> Unit,
    private val completed: () -> Unit,
    private val loadConfiguration: () -> JSONObject = {
        Runtime.api.request("/api/mobile/config", authenticated = false)
    }
) {
    // A single thread, so the config load and each job run one at a time, in the order they were
    // submitted.
    private val worker = Executors.newSingleThreadExecutor()
    // Background work posts its results here, so the state fields below are written on the main
    // thread.
    private val main = Handler(Looper.getMainLooper())
    // Restores a saved request only if it parses and its expiresAt, in epoch seconds, is still
    // ahead; for example expiresAt 1000 at 1000500 ms gives 1000 > 1000, which is false, so the
    // request is dropped.
    private var pending = runCatching { Runtime.vault.get("app-signin")?.let(::JSONObject) }
        .getOrNull()?.takeIf { it.optLong("expiresAt") > System.currentTimeMillis() / 1000L }
    // Null means not loaded yet; a failed load leaves an empty object, which has no signInMethods
    // and so shows Retry.
    private var config: JSONObject? = null
    private var email = pending?.optString("email").orEmpty()
    private var otp = ""
    private var message = ""
    // True while a job runs; job refuses to start a second one, and render disables the buttons.
    private var busy = false
    // Bumped on cancel so results of jobs started earlier are ignored.
    private var generation = 0
    private var sent = pending?.optBoolean("emailSent") == true
    // Epoch milliseconds, unlike expiresAt, which is in seconds.
    private var resendAt = pending?.optLong("resendAt") ?: 0L
    // Stops repeated render calls from starting a second config load while one is in flight.
    private var loading = false

    // Writes the current request, or null when none is open, so a restart sees the same flow.
    private fun save() = Runtime.vault.set("app-signin", pending?.toString())

    fun close() {
        // Later execute calls, including ones from render or job, are rejected by a shut-down
        // executor.
        worker.shutdownNow()
    }

    // Runs work off the main thread, sets a user-facing message on failure, and clears busy when
    // done; both the message and the reset are skipped if cancel() bumped generation in the
    // meantime.
    private fun job(work: () -> Unit) {
        if (busy) return
        busy = true
        message = ""
        val requestGeneration = generation
        // Called before the work starts, so the disabled and "busy" labels appear at once.
        changed()
        worker.execute {
            try {
                work()
            } catch (error: Exception) {
                main.post {
                    if (requestGeneration == generation) {
                        message = if (error is APIException) error.message ?: "Please try again."
                        else "Could not finish sign-in. Check your connection and try again."
                    }
                }
            } finally {
                // Posted after any error post from the catch, and the handler runs posts in order,
                // so the message is set before the redraw that clears busy.
                main.post {
                    if (requestGeneration == generation) {
                        busy = false
                        changed()
                    }
                }
            }
        }
    }

    // Typed text is mirrored into state through update without calling changed, so typing does not
    // rebuild the panel.
    private fun edit(
        ui: BoltUi,
        content: LinearLayout,
        label: String,
        value: String,
        numeric: Boolean = false,
        update: (String) -> Unit
    ) {
        ui.add(content, ui.text(label, 13f, true), 14)
        val input = EditText(activity).apply {
            isSingleLine = true
            setTextColor(ui.ink)
            setHintTextColor(ui.muted)
            textSize = 16f
            // Set before the watcher is attached, so the initial value does not trigger update.
            setText(value)
            inputType = if (numeric) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_NORMAL
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            hint = if (numeric) "6-digit code" else "you@example.com"
            background = ui.shape(ui.surface, 16, true)
            minimumHeight = ui.dp(56)
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
            isEnabled = !busy
            // Limits the code field to six characters, matching the six-digit check in verify.
            if (numeric) filters = arrayOf(InputFilter.LengthFilter(6))
            setAutofillHints(if (numeric) "smsOTPCode" else "emailAddress")
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = update(text.toString())
                override fun afterTextChanged(text: Editable?) = Unit
            })
        }
        ui.add(content, input, 6)
    }

    fun render(ui: BoltUi, content: LinearLayout) {
        // The background result sets loading back to false, so this load starts only once per null
        // config.
        if (config == null && !loading) {
            loading = true
            worker.execute {
                try {
                    val loaded = loadConfiguration()
                    main.post { config = loaded; loading = false; changed() }
                } catch (error: Exception) {
                    main.post {
                        loading = false
                        config = JSONObject()
                        message = "Sign-in options could not be loaded. Check your connection."
                        changed()
                    }
                }
            }
        }
        ui.eyebrow(content, "ONE ACCOUNT. EVERYWHERE.")
        ui.add(content, ui.text("Welcome to PrileRex.", 34f, true), 12)
        ui.add(content, ui.text("Sign in or start fresh. Your devices stay together.", 14f, false, ui.muted), 12)
        if (!sent) ui.artwork(content, 100)
        val panel = ui.column().also { ui.add(content, it, 8) }
        if (message.isNotEmpty()) ui.add(panel, ui.text(message, 14f, true), 14)
        val methods = config?.optJSONObject("signInMethods")
        if (config == null) {
            ui.add(panel, ui.text("Loading sign-in options…", 14f, false, ui.muted), 16)
            return
        }
        if (methods == null) {
            // Resetting config to null makes the next render start a fresh load.
            ui.button(panel, "Retry", false) { config = null; message = ""; changed() }
            return
        }
        // A non-email request is a provider flow waiting for accept(); email requests fall through
        // to the code or choice panels.
        if (pending != null && pending?.optString("method") != "email") {
            ui.add(panel, ui.text(
                if (busy) "Finishing sign-in…"
                else "Complete sign-in in the secure window. PrileRex will open automatically.",
                14f, false, ui.muted
            ), 16)
            ui.button(panel, "Cancel sign-in", false) { cancel() }.isEnabled = !busy
            return
        }
        if (sent) {
            ui.add(panel, ui.text("Check your inbox", 20f, true), 20)
            ui.add(panel, ui.text("Enter the code sent to $email", 14f, false, ui.muted), 8)
            edit(ui, panel, "Verification code", otp, numeric = true) { otp = it }
            ui.button(panel, if (busy) "Verifying…" else "Verify & sign in") { verify() }.isEnabled = !busy
            ui.button(panel, "Resend code", false) {
                // For example, with a code sent at t, a tap before t + 60000 ms only shows the
                // wait message.
                if (System.currentTimeMillis() < resendAt) {
                    message = "Please wait a minute before requesting another code."
                    changed()
                } else {
                    sendEmail()
                }
            }.isEnabled = !busy
            ui.button(panel, "Change email / sign-in method", false) { cancel() }.isEnabled = !busy
        } else {
            listOf("google", "microsoft").forEach { provider ->
                if (methods.optBoolean(provider)) ui.providerButton(panel, provider) { startProvider(provider) }.isEnabled = !busy
            }
            if (methods.optBoolean("email")) {
                // The divider shows only when a provider button is also on screen.
                if (methods.optBoolean("google") || methods.optBoolean("microsoft")) {
                    ui.add(panel, ui.text("or use your email", 12f, false, ui.muted).apply { gravity = Gravity.CENTER }, 22)
                }
                edit(ui, panel, "Email address", email) { email = it }
                ui.button(panel, if (busy) "Sending your code…" else "Continue with email") { sendEmail() }.isEnabled = !busy
                ui.add(panel, ui.text("No password. Just a secure code in your inbox.", 12f, false, ui.muted), 10)
            }
        }
        ui.add(panel, ui.text(
            "Signing in registers this device to your account. The VPN starts only when you choose Connect.",
            12f, false, ui.muted
        ), 18)
    }

    // Starts a server-side sign-in request with a random verifier and its SHA-256 challenge.
    private fun newRequest(method: String): JSONObject {
        // 32 random bytes become a 43-character base64url verifier without padding; the SHA-256
        // challenge is also 32 bytes, and so also 43 characters.
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val digest = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        // Only the challenge goes to the server here; the verifier is added to the local copy of
        // the response and sent in later calls so the server can match it against the challenge.
        return Runtime.api.request("/api/app-auth/start", "POST", JSONObject()
            .put("method", method)
            .put("challenge", digest)
            .put("publicKey", Runtime.keys().publicKey.toBase64())
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            .put("platform", "android")
            .put("returnUri", CALLBACK), authenticated = false)
            .put("verifier", verifier)
            .put("method", method)
    }

    // The request is made pending and saved before the browser opens, so accept() can match the
    // redirect even after a restart.
    private fun startProvider(provider: String) = job {
        val request = newRequest(provider)
        main.post {
            pending = request
            save()
            val uri = Uri.parse(request.getString("authorizationUrl"))
            // Only an https URL on this exact host is opened; any other destination only shows an
            // error.
            if (uri.scheme == "https" && uri.host == "signin.example") {
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                        .putExtra("android.support.customtabs.extra.SESSION", null as Parcelable?)
                    startBrowser(browserIntent)
                } catch (error: Exception) {
                    message = "A secure browser could not be opened. Use email sign-in instead."
                    pending = null
                    save()
                    changed()
                }
                return@post
            }
            message = "Invalid sign-in destination."
            changed()
        }
    }

    private fun startBrowser(intent: Intent) { activity.startActivity(intent) }

    private fun sendEmail() {
        // Checked on the main thread before any network call, so an invalid address never starts a
        // job.
        val address = email.trim()
        if (address.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            message = "Enter a valid email address."
            changed()
            return
        }
        job {
            // Reuses an unexpired email request so a resend keeps the same requestId and verifier.
            val request = pending?.takeIf {
                it.optString("method") == "email" &&
                    it.optLong("expiresAt") > System.currentTimeMillis() / 1000L
            } ?: newRequest("email")
            Runtime.api.request("/api/app-auth/email/request", "POST", JSONObject()
                .put("requestId", request.getString("requestId"))
                .put("verifier", request.getString("verifier"))
                .put("email", address), authenticated = false)
            main.post {
                pending = request
                email = address
                sent = true
                otp = ""
                resendAt = System.currentTimeMillis() + 60_000L
                // Email progress is written into the saved request so a restart reopens the code
                // screen with the address filled in.
                request.put("email", email).put("emailSent", true).put("resendAt", resendAt)
                save()
            }
        }
    }

    // A code that is not exactly six digits, such as "12345", is rejected locally; the code
    // returned by the server then goes through the same exchange as a provider callback.
    private fun verify() {
        val request = pending ?: return
        val code = otp
        if (!code.matches(Regex("[0-9]{6}"))) {
            message = "Enter your six-digit code."
            changed()
            return
        }
        job {
            val result = Runtime.api.request("/api/app-auth/email/verify", "POST", JSONObject()
                .put("requestId", request.getString("requestId"))
                .put("verifier", request.getString("verifier"))
                .put("code", code), authenticated = false)
            exchange(request, result.getString("code"))
        }
    }

    // Returns silently unless the URI matches CALLBACK, is at most 2048 characters, has a state
    // equal to the pending requestId, and has a code of exactly 43 base64url characters.
    fun accept(uri: Uri?) {
        val valid = uri != null && uri.scheme == "io.prilerex.app" && uri.host == "auth" &&
            uri.path == "/callback" && uri.toString().length <= 2048
        val request = pending
        val code = uri?.getQueryParameter("code")
        if (!valid || request == null || code == null ||
            uri?.getQueryParameter("state") != request.optString("requestId") ||
            !code.matches(Regex("[A-Za-z0-9_-]{43}"))
        ) return
        job { exchange(request, code) }
    }

    // Runs on the worker inside job; the session is saved before the post, so completed() runs
    // after it is stored, and a failure leaves pending in place so the user can try again.
    private fun exchange(request: JSONObject, code: String) {
        val result = Runtime.api.request("/api/app-auth/exchange", "POST", JSONObject()
            .put("requestId", request.getString("requestId"))
            .put("verifier", request.getString("verifier"))
            .put("code", code), authenticated = false)
        Runtime.api.saveSession(result)
        main.post {
            pending = null
            save()
            sent = false
            otp = ""
            email = ""
            completed()
        }
    }

    private fun cancel() {
        // Bumping generation makes the earlier job's error and busy posts no-ops; busy is cleared
        // here directly so the controls come back at once.
        generation += 1
        pending = null
        save()
        sent = false
        otp = ""
        message = ""
        busy = false
        changed()
    }

    // Its scheme, host and path are exactly what accept() checks.
    companion object { const val CALLBACK = "io.prilerex.app://auth/callback" }
}
