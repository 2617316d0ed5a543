package io.prilerex.app

import android.content.Intent
import android.widget.Switch
import io.prilerex.stubs.StandIns
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

class TvTest : AppTest() {
    /**
     * Builds a new controller on every call, so each call gives a fresh activity.
     */
    private fun tv(): ActivityController<TvActivity> = Robolectric.buildActivity(TvActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup()

    /** Sign in shows a code; the phone user approves it on the website; the next poll signs in. */
    private fun paired(): TvActivity {
        val tv = tv().get()
        click(tv, "Sign in")
        until(seen = { texts(tv) }) { texts(tv).any { "Sign in and enter: " in it } }
        // Takes the code from the text after "enter: ", up to the line break.
        val code = texts(tv).first { "Sign in and enter: " in it }.substringAfter("enter: ").substringBefore('\n')
        // Fetching the activate URL with the code and an email stands for the phone user approving
        // the device. It must return 200, and then the TV's poll signs in.
        val page = URL("https://service.example/activate?code=$code&email=viewer@example.com").openConnection() as HttpsURLConnection
        assertEquals(200, page.responseCode)
        until(15, seen = { texts(tv) }) { "Device approved. Choose Connect to start your VPN." in texts(tv) }
        return tv
    }

    @Test
    fun pairsWithACodeApprovedOnTheWebsite() {
        paired()
        assertEquals("viewer@example.com", Runtime.api.session()!!.getString("email"))
    }

    @Test
    fun connectsAndDisconnects() {
        val tv = paired()
        leavesWhileLoading(tv(), "Connect", "/api/mobile/config")
        click(tv, "Connect")
        agree()
        grant(tv, shadowOf(tv).nextStartedActivityForResult.intent)
        until { runServices(); Runtime.state == "Connected" }
        shows(tv, "Disconnect")
        click(tv, "Disconnect")
        until { runServices(); Runtime.state == "Disconnected" }
        assertTrue("DELETE https://vpn-control.example/api/vpn/session" in StandIns.seen)
    }

    @Test
    fun freeAccountsListOnlyTheAutomaticRegion() {
        val tv = paired()
        // Runs the `leavesWhileLoading` helper on a fresh activity for the location action and the
        // regions request.
        leavesWhileLoading(tv(), "Server location", "/api/vpn/regions")
        click(tv, "Server location")
        val dialog = shadowOf(dialog())
        assertEquals("Free plan · automatic location", dialog.title)
        // A free account is offered a single automatic region.
        assertEquals(listOf("Automatic free region"), dialog.items.map { it.toString() })
    }

    @Test
    fun signsOut() {
        val tv = paired()
        shows(tv, "Sign out")
        click(tv, "Sign out")
        shows(tv, "Signed out of this TV.")
        assertNull(Runtime.api.session())
    }

    @Test
    fun connectOnLaunchSurvivesARestartAndConnectsOnce() {
        val tv = paired()
        // Consent is recorded and the VPN permission is treated as already granted, so turning on
        // the switch needs no dialogs.
        VpnDisclosure.show(tv, requestConsent = true)
        agree()
        ShadowVpnService.setPrepareResult(null)
        click(tv, "Connect on app launch")
        assertTrue((view(tv, "Connect on app launch") as Switch).isChecked)
        // Turning it on only saves the choice; no service is started now.
        assertNull(shadowOf(app).peekNextStartedService())
        // A restart: a new process starts BoltApplication, then the leanback launcher intent.
        Runtime.initialize(app)
        val next = tv()
        // The switch is still on in the activity built after the restart.
        assertTrue((view(next.get(), "Connect on app launch") as Switch).isChecked)
        connectsOnce(next)
    }

    @Test
    fun showsTheDisclosureWithoutRecordingConsent() {
        val tv = tv().get()
        click(tv, "VPN data disclosure")
        val dialog = dialog()
        assertEquals(VpnDisclosure.TITLE, shadowOf(dialog).title)
        // Closing the disclosure opened from the TV menu does not record acceptance.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(VpnDisclosure.accepted(app))
    }
}
