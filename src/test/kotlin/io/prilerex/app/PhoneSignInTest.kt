/*
 * Covers the phone sign-in paths. Email sign-in validates the address and the six-digit code.
 * Provider sign-in goes through the browser, and its authorization redirect is handed back as a
 * new intent. The preview activity returns a result that leads back to the welcome screen.
 * Sign-out clears the session and the connect-on-launch preference and calls logout.
 */
package io.prilerex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.prilerex.stubs.ControlServer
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

class PhoneSignInTest : AppTest() {
    @Test
    fun emailCodeSignsIn() {
        val main = phone()
        shows(main, "Continue with email")
        // A malformed address is refused with a validation message.
        type(main, "you@example.com", "not-an-address")
        click(main, "Continue with email")
        shows(main, "Enter a valid email address.")
        type(main, "you@example.com", "reader@example.com")
        click(main, "Continue with email")
        shows(main, "Enter the code sent to reader@example.com")
        // A five-digit code is refused before the real one is entered.
        type(main, "6-digit code", "12345")
        click(main, "Verify & sign in")
        shows(main, "Enter your six-digit code.")
        // `ControlServer.outbox` holds the code mailed to each address.
        type(main, "6-digit code", ControlServer.outbox.getValue("reader@example.com"))
        click(main, "Verify & sign in")
        shows(main, "YOUR CONNECTION")
        assertEquals("reader@example.com", Runtime.api.session()!!.getString("email"))
    }

    @Test
    fun providerSignInThroughBrowser() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shows(main, "Continue with Microsoft")
        // Starting and then cancelling Microsoft sign-in leaves the screen free, so Google sign-in
        // can be started next.
        click(main, "Continue with Microsoft")
        shows(main, "Cancel sign-in")
        click(main, "Cancel sign-in")
        val browser = browserFor(main, "Continue with Google")
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser's part: open the authorization URL and hand the redirect back to the app.
        val page = URL(browser.dataString).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the Location header, the app callback, can be passed to
        // the activity as a new VIEW intent.
        page.instanceFollowRedirects = false
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        shows(main, "YOUR CONNECTION")
        assertEquals("google.user@signin.example", Runtime.api.session()!!.getString("email"))
    }

    @Test
    fun previewReturnsToSignIn() {
        val main = phone()
        click(main, "Explore the app first")
        // "Explore the app first" starts `PreviewActivity` for result, and the preview is built
        // from that same intent.
        val request = shadowOf(main).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, request.intent).setup().get()
        click(preview, "Locations")
        click(preview, "Amsterdam")
        shows(preview, "Amsterdam · sample location")
        click(preview, "Switch to dark mode")
        assertTrue(BoltUi.isDark(app))
        click(preview, "Account")
        click(preview, "View Premium layout")
        shows(preview, "Bolt Premium · preview")
        click(preview, "Sign in to your real account")
        // The preview finishes with `RESULT_OK`, and delivering that result to the main screen
        // brings back the welcome screen.
        assertTrue(preview.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        shows(main, "Welcome to PrileRex.")
    }

    @Test
    fun signOutEndsTheSession() {
        val main = signedIn()
        // Auto-connect is turned on first so the test can show that sign-out turns it off.
        ConnectionPreferences(app).connectOnLaunch = true
        click(main, "Account")
        shows(main, "Free membership")
        click(main, "Sign out")
        shows(main, "Welcome to PrileRex.")
        assertNull(Runtime.api.session())
        assertFalse(ConnectionPreferences(app).connectOnLaunch)
        assertTrue("POST https://vpn-control.example/api/mobile/logout" in StandIns.seen)
    }
}
