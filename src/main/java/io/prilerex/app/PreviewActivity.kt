/*
 * An offline tour of the app's screens that needs no account and cannot start a tunnel. Every
 * navigation, theme change or plan toggle updates a field and calls render, which rebuilds the
 * whole screen and hands the new body layout to one page builder. The current page, the chosen
 * sample location and the premium flag are the only state kept, and they survive recreation
 * through the instance Bundle. Actions that need the real app either open an explanatory dialog or
 * call signIn, which ends the activity with RESULT_OK.
 */
package io.prilerex.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout

class PreviewActivity : Activity() {
    /**
     * Both ui and body are replaced on every render, so lambdas that read ui at click time, such
     * as the theme toggle, see the latest instance. Neither may be read before the first render in
     * onCreate.
     */
    private lateinit var ui: BoltUi
    private lateinit var body: LinearLayout
    private var page = BoltPage.HOME
    /**
     * This default matches the "Random region" row on the Locations page, which restores it.
     */
    private var location = "Random region"
    private var premium = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // When either flag is true, the activity closes before anything is rendered. The return
        // stops render from running on an activity that is already finishing.
        if (Runtime.active || Runtime.starting) {
            finish(); return
        }
        // On first launch the bundle is null, so no entry matches and the page falls back to HOME.
        // A saved name with no matching entry also falls back to HOME, while a saved "SPEED"
        // restores the SPEED page.
        page = BoltPage.entries.firstOrNull { it.name == state?.getString("page") } ?: BoltPage.HOME
        location = state?.getString("location") ?: location
        // getBoolean already returns false for a missing key, so the elvis only handles a null
        // bundle.
        premium = state?.getBoolean("premium") ?: false
        render()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // These keys must stay identical to the ones read in onCreate, or restored state silently
        // resets to its defaults.
        out.putString("page", page.name)
        out.putString("location", location)
        out.putBoolean("premium", premium)
    }

    private fun previewMessage(message: String) =
        AlertDialog.Builder(this).setTitle("Offline preview").setMessage(message).setPositiveButton("Done", null).show()

    private fun signIn() {
        // No data intent is attached, so the caller only learns that the user chose to sign in.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setDark(dark: Boolean) {
        // The value is persisted first because render rebuilds BoltUi from BoltUi.isDark rather
        // than from this argument.
        BoltUi.saveDark(this, dark)
        render()
    }

    private fun go(destination: BoltPage) {
        page = destination
        render()
    }

    private fun render() {
        ui = BoltUi(this, BoltUi.isDark(this))
        // Navigation goes through go, so every tab change re-renders. The theme callback inverts
        // whatever ui.dark the current screen was built with.
        body = ui.screen(page, "PREVIEW", { go(it) }, { setDark(!ui.dark) }, true, { finish() })
        when (page) {
            BoltPage.HOME -> home()
            BoltPage.LOCATIONS -> locations()
            // Both action callbacks are empty, so plan buttons on this page do nothing. Only the
            // premium flag changes what is shown.
            BoltPage.PLANS -> PlanScreen.render(ui, body, premium, true, null, true, { }, { })
            BoltPage.ADDONS -> addons()
            BoltPage.SPEED -> speed()
            BoltPage.ACCOUNT -> account()
            BoltPage.HELP -> help()
            BoltPage.SETTINGS -> settings()
        }
    }

    private fun home() {
        ui.eyebrow(body, "YOUR CONNECTION", true)
        ui.text("Not protected", 32f, true).apply { gravity = Gravity.CENTER; ui.add(body, this, 8) }
        ui.text("Take a look around. No account needed.", 12f, false, ui.muted)
            .apply { gravity = Gravity.CENTER; ui.add(body, this, 6) }
        val preview =
            "Sign in, verify your account and approve this device. Review the VPN disclosure and Android permission before connecting. PrileRex reports Connected only after a current WireGuard handshake. This offline preview cannot protect or reroute traffic."
        // The first lambda opens Locations and the trailing one opens the sign-in dialog. That
        // dialog's positive button is this control's only route to signIn.
        ui.power(body, false, true, "How connecting works · preview", {
            go(BoltPage.LOCATIONS)
        }) {
            AlertDialog.Builder(this).setTitle("Ready when you are").setMessage(preview)
                .setNegativeButton("Keep exploring", null).setPositiveButton("Sign in / Create account") { _, _ -> signIn() }.show()
        }
        // This shows the city last picked on the Locations page, or the default region.
        ui.text("$location · sample location", 12f, false, ui.muted)
            .apply { gravity = Gravity.CENTER; ui.add(body, this, 10) }
        DashboardViews(ui, this).apply {
            // Null and false are passed so no live network data reaches the view, and tapping it
            // only explains that.
            network(body, null, false) { previewMessage("Network details stay offline in this preview. Use Check public IP in the real app to see your current route.") }
            activitySummary(body, "0 min", {
                previewMessage("Protection time is counted only from confirmed VPN service observations. This offline preview never records protection time.")
            }, {
                previewMessage("WireGuard is the available protocol in the real app. This preview cannot start a tunnel.")
            })
        }
        ui.button(body, "Sign in / Create account", primary = true, top = 18) { signIn() }
    }

    private fun addons() {
        ui.heading(body, "Connection tools", "Explore connection controls · offline preview", "CONNECTION TOOLS")
        // The auto flag and the excluded count are fixed sample values. Split tunneling opens the
        // preview Settings page instead of a real control.
        DashboardViews(ui, this).connectionControls(
            body,
            auto = false,
            excluded = 0,
            onSplit = { go(BoltPage.SETTINGS) },
            onAuto = { previewMessage("Available in the real app’s Settings. This preview cannot change connection preferences.") },
        )
        ui.space(body, 16)
        ui.eyebrow(body, "PROTECTION & PRIVACY")
        ui.row(body, "shield", "Secure Device Assistant", "Review device protection settings", 12) {
            previewMessage("This is a settings checklist, not a malware scanner.")
        }
        ui.row(body, "globe", "VPN protocol", "WireGuard · encrypted connection", 12) {
            previewMessage("WireGuard is the available protocol in the real app. This preview cannot start a tunnel.")
        }
        ui.row(body, "bolt", "Explore Bolt Premium", "Plan details & locations · preview", top = 12) { go(BoltPage.PLANS) }
    }

    private fun speed() {
        ui.heading(body, "Speed test", "No network traffic is sent in this preview.", "SPEED TEST")
        // The dash stands in for a result, because this page never measures anything.
        ui.speedDial(body, "—")
        ui.text("No test has been run", 13f, false, ui.muted).apply { gravity = Gravity.CENTER; ui.add(body, this, 8) }
        ui.button(body, "About the speed test") {
            previewMessage("The real app measures a short HTTPS download to PrileRex’s web edge. A run uses up to 8 MiB and is started only when you choose. This offline explorer never runs the test.")
        }
        ui.add(body, ui.text("No invented speed results. Open the real app’s Account → Speed test to check your current connection.", 14f, false, ui.muted), 20)
    }

    private fun help() {
        ui.heading(body, "Help & support", "Support for your private connection.", "PRILEREX SUPPORT")
        ui.row(body, "help", "Connection troubleshooting", "Get help in the real app", 12) {
            previewMessage("The real app includes connection guidance, privacy information and an email support link.")
        }
        ui.row(body, "user", "Contact support", "contact@service.example", 12) {
            previewMessage("Email contact@service.example. This offline preview does not send messages.")
        }
        ui.row(body, "shield", "VPN data-use disclosure", "Read the real disclosure", 12) {
            // The disclosure is shown with requestConsent = false. Viewing it here never records consent.
            VpnDisclosure.show(this, requestConsent = false)
        }
    }

    private fun locations() {
        ui.heading(body, "Locations", "Sample location list · not live availability", "FIND YOUR NEXT STOP")
        // Picking this row resets location to the default label and returns to HOME, where the new
        // label is rendered.
        ui.row(body, "bolt", "Random region", "Free · automatic selection in the real app", 16, true) {
            location = "Random region"
            go(BoltPage.HOME)
        }
        ui.space(body, 24)
        ui.eyebrow(body, "ILLUSTRATIVE LOCATIONS")
        LocationSearch.render(
            context = this,
            ui = ui,
            parent = body,
            items = listOf("Singapore" to "Singapore", "Amsterdam" to "Netherlands", "New York" to "United States"),
            subtitle = { "$it · sample only" },
            onSelect = { city, _ ->
                location = city
                go(BoltPage.HOME)
            },
        )
        ui.add(body, ui.text("These examples are not a server availability list. Selecting a sample never connects a VPN.", 12f, false, ui.muted), 20)
    }

    private fun account() {
        ui.row(body, "shield", "Connection tools", "Explore the available controls", top = 8) { go(BoltPage.ADDONS) }
        ui.row(body, "speed", "Speed test", "Learn how the real test works", top = 8) { go(BoltPage.SPEED) }
        ui.row(body, "help", "Help & support", "Find answers", top = 8) { go(BoltPage.HELP) }
        ui.heading(body, "Your profile", "SAMPLE ACCOUNT · ILLUSTRATIVE DATA", "YOUR PRILEREX ACCOUNT")
        ui.row(body, "user", "Alex · sample account", "preview@example.com", 16)
        // The card's content depends on premium, so toggling the flag must re-render to swap both
        // the label and the button text.
        ui.card(body, 14, true).apply {
            ui.eyebrow(this, "SAMPLE MEMBERSHIP")
            ui.add(this, ui.text(if (premium) "Bolt Premium · preview" else "Bolt Free · preview", 23f), 12)
            ui.add(
                this,
                ui.text("No real account or subscription exists in this preview.", 13f, false, ui.muted),
                10,
            )
            ui.button(this, if (premium) "View Free layout" else "View Premium layout", false) {
                // Only the local flag changes, and it is saved with instance state. It also
                // controls which layout the Plans page draws.
                premium = !premium
                render()
            }
        }
        ui.card(body).apply {
            ui.eyebrow(this, "EXAMPLE TRAFFIC · NOT YOUR USAGE")
            ui.row(this, "download", "4.2 GB", "Sample downloads", top = 12)
            ui.row(this, "upload", "620 MB", "Sample uploads", top = 10)
            ui.add(this, ui.text("Your real account shows aggregate usage reported by the gateway.", 12f, false, ui.muted), 14)
        }
        ui.button(body, "Sign in to your real account") { signIn() }
    }

    private fun settings() {
        ui.heading(body, "Settings", "The preview cannot change VPN settings.", "YOUR PREFERENCES")
        ui.card(body).apply {
            ui.eyebrow(this, "APPEARANCE")
            // The selector calls setDark, which persists the theme and rebuilds the screen,
            // including this selector.
            ui.appearanceSelector(this) { setDark(it) }
            ui.add(this, ui.text("Choose your look. Saved across the app and preview.", 12f, false, ui.muted), 6)
        }
        ui.row(body, "shield", "VPN data-use disclosure", "Read the real disclosure. Viewing it does not grant consent.", top = 16) {
            // This matches the Help page and uses the same requestConsent = false, so viewing the
            // disclosure here also records no consent.
            VpnDisclosure.show(this, requestConsent = false)
        }
        ui.card(body).apply {
            ui.eyebrow(this, "WIREGUARD")
            ui.add(this, ui.text("The real app uses WireGuard, with connect on app launch and split tunneling. This preview does not change your connection.", 14f, false, ui.muted), 12)
        }
        // Like every sign-in button in this activity, this ends the preview rather than opening a
        // sign-in form.
        ui.button(body, "Sign in / Create account") { signIn() }
        ui.text(
            "PrileRex 0.6.0-beta · offline explorer\nNo payments or subscriptions can be purchased here.",
            12f, false, ui.muted,
        ).apply { gravity = Gravity.CENTER; ui.add(body, this, 24) }
    }
}
