/*
 * Screen-level rules checked on bare or main activities. VPN disclosure consent is stored only on
 * agreement. Auth callbacks that differ from the pending request are ignored. A code cannot be
 * resent right away. The plan screen renders from config data. `ConnectionService` refuses to
 * start without a usable lease.
 */
package io.prilerex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.prilerex.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScreenRulesTest : AppTest() {
    @Test
    fun disclosureConsentIsStoredOnlyOnAgreement() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A stored accepted-version of 1 does not count as acceptance.
        app.getSharedPreferences("bolt-vpn-disclosure", Context.MODE_PRIVATE).edit().putInt("accepted-version", 1).apply()
        assertFalse(VpnDisclosure.accepted(app))
        var continued = 0
        VpnDisclosure.show(activity, requestConsent = true) { continued++ }
        // Declining neither records consent nor runs the continuation. Agreeing does both, so
        // `continued` ends at 1.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { true }
        assertFalse(VpnDisclosure.accepted(app))
        VpnDisclosure.show(activity, requestConsent = true) { continued++ }
        agree()
        assertTrue(VpnDisclosure.accepted(app))
        assertEquals(1, continued)
    }

    @Test
    fun callbacksThatDoNotMatchTheRequestAreIgnored() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The pending request's state is read from the "request" query parameter of the browser
        // URL.
        val state = Uri.parse(browserFor(main, "Continue with Google").dataString).getQueryParameter("request")
        val code = "a".repeat(43)
        // Each callback differs from a matching one in a single respect: another state, a
        // 42-character code, another host, the https scheme, or a 2,048-character extra parameter.
        // None of them reaches the exchange, and sign-in stays pending.
        listOf(
            "io.prilerex.app://auth/callback?code=$code&state=other",
            "io.prilerex.app://auth/callback?code=${code.drop(1)}&state=$state",
            "io.prilerex.app://login/callback?code=$code&state=$state",
            "https://auth/callback?code=$code&state=$state",
            "io.prilerex.app://auth/callback?code=$code&state=$state&pad=${"p".repeat(2048)}",
        ).forEach { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        until { true }
        assertFalse(StandIns.seen.any { "/api/app-auth/exchange" in it })
        shows(main, "Cancel sign-in")
    }

    @Test
    fun aCodeIsResentOnlyAfterAMinute() {
        // Requesting another code straight after the first is refused, and only one email request
        // is sent.
        val main = codeSent("waiting@example.com")
        click(main, "Resend code")
        shows(main, "Please wait a minute before requesting another code.")
        assertEquals(1, StandIns.seen.count { "/api/app-auth/email/request" in it })
    }

    /**
     * Renders the plan screen into a bare activity through `BoltUi` and returns the texts shown.
     */
    private fun plans(data: JSONObject?): List<String> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ui = BoltUi(activity, false)
        val body = ui.screen(BoltPage.PLANS, "", {}, {})
        PlanScreen.render(ui, body, false, true, data, false, {}, {})
        return texts(activity)
    }

    @Test
    fun plansSkipUnknownOffersAndShowRegionStates() {
        // The daily plan and the plan in the unknown "nope" currency are skipped. The monthly
        // amount of 999 in euros shows as €9.99.
        val shown = plans(JSONObject("""{"pricing":{"mode":"live","plans":[
            {"cadence":"daily","currency":"usd","amount":100},{"cadence":"weekly","currency":"nope","amount":100},
            {"cadence":"monthly","currency":"eur","amount":999}]},
            "regions":[{"city":"Oslo","status":"available"},{"city":"Lima","status":"testing"},{"city":"Rome"}]}"""))
        assertTrue("CHOOSE YOUR BILLING PERIOD" in shown)
        assertEquals(listOf("€9.99 / month"), shown.filter { " / " in it })
        // Each region's status is the text right after its city: available, testing, or a missing
        // status, which reads "Temporarily unavailable".
        assertEquals(listOf("Available", "In testing · public access not open", "Temporarily unavailable"),
            listOf("Oslo", "Lima", "Rome").map { shown[shown.indexOf(it) + 1] })
        // Empty regions and null data each show their own message.
        assertTrue("No regions are currently listed." in plans(JSONObject("""{"regions":[]}""")))
        assertTrue("Check current locations before choosing a plan." in plans(null))
    }

    @Test
    fun theServiceRefusesAMissingOrExpiredLease() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Consent is recorded first, so the service's refusal comes from the lease.
        VpnDisclosure.show(activity, requestConsent = true)
        agree()
        val expired = JSONObject().put("sessionId", "s").put("address", "10.66.0.2/32").put("dns", "10.66.0.1")
            .put("serverPublicKey", Runtime.keys().publicKey.toBase64()).put("endpoint", "gateway.example:51820")
            .put("city", "Oslo").put("expiresAt", System.currentTimeMillis() / 1000)
        // Both a missing lease and an expired one end in "Connection failed", and the service
        // stops itself, active and starting both false.
        listOf(null, expired.toString()).forEach { lease ->
            Runtime.vault.set("lease", lease)
            Runtime.state = "Disconnected"
            app.startForegroundService(Intent(app, ConnectionService::class.java))
            until { runServices(); Runtime.state == "Connection failed" }
            until { shadowOf(connectionService()).isStoppedBySelf }
            assertFalse(Runtime.active || Runtime.starting)
        }
    }
}
