/*
 * Covers the signed-in phone pages: the network row and its tap-to-retry after a failed check, the
 * speed test and stopping it when the page is left, the protection-time total and its chart, plans
 * and their website links, dark mode, and help and tools navigation. Request counts from
 * `StandIns.seen` show how many status checks and probes each action caused.
 */
package io.prilerex.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import io.prilerex.stubs.Response
import io.prilerex.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhonePagesTest : AppTest() {
    private fun statusChecks() = StandIns.seen.count { it == "GET https://northwind.example/api/network/status" }
    private fun probes() = StandIns.seen.count { it == "GET https://northwind.example/api/network/probe" }

    @Test
    fun networkRowShowsPublicAddressAndCountry() {
        val main = signedIn()
        shows(main, "127.0.0.1")
        shows(main, "Netherlands · approximate location")
        connect(main)
        // Once connected, the row shows both the original address and the VPN node address.
        shows(main, "Original IP · 127.0.0.1\nVPN node IP · 127.0.0.1")
    }

    @Test
    fun aFailedNetworkCheckWaitsForATap() {
        StandIns.intercept = { if (it.path == "/api/network/status") Response.error(503, "Unavailable.") else null }
        val main = signedIn()
        shows(main, "Network details are unavailable. Try again later.")
        // After waiting half a second there is still only one status check, so a failure is not
        // retried on its own.
        Thread.sleep(500)
        assertEquals(1, statusChecks())
        // Each tap on "Check your IP" runs one new check. While it keeps failing, the button stays
        // visible.
        click(main, "Check your IP")
        shows(main, "Check your IP")
        assertEquals(2, statusChecks())
        // Clearing the intercept lets the next check succeed, and the unavailable message
        // disappears.
        StandIns.intercept = null
        click(main, "Check your IP")
        shows(main, "Netherlands · approximate location")
        assertEquals(3, statusChecks())
        assertTrue(texts(main).none { "Network details" in it })
    }

    @Test
    fun speedTestReportsAndStopsWhenLeft() {
        val main = signedIn()
        click(main, "Account")
        click(main, "Speed test")
        click(main, "Start speed test")
        // Waits for the "Latency " line that ends a run. One complete run makes 8 probe requests.
        until(30, seen = { texts(main) }) { texts(main).any { it.startsWith("Latency ") } }
        assertEquals(8, probes())
        // A number with one decimal digit, accepting either a dot or a comma as the separator.
        assertTrue(texts(main).any { it.matches(Regex("[0-9]+[.,][0-9]")) })
        // A second run is started, then the page is left through Connect.
        click(main, "Start speed test")
        click(main, "Connect")
        Thread.sleep(500)
        val stopped = probes()
        Thread.sleep(1_000)
        // The probe count stops changing once the page is left, and stays under 16, so the second
        // run never finished its 8 probes.
        assertEquals(stopped, probes())
        assertTrue(stopped < 16)
    }

    @Test
    fun protectionTimeIsSummedAndCharted() {
        val main = signedIn()
        connect(main)
        // Waits until today's entry, the last one in `days()`, holds some protected time.
        until(seen = { ProtectionHistory(app).days() }) { ProtectionHistory(app).days().last().second > 0 }
        click(main, "Locations")
        click(main, "Connect")
        // Less than a minute of protection reads "< 1 min".
        shows(main, "< 1 min")
        click(main, "Time protected")
        // The chart's day columns sit two layers inside the dialog's custom view. `bar(day)` reads
        // the height of a column's first child, and index 6 is today.
        val chart = (dialog().findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        fun bar(day: Int) = (chart.getChildAt(day) as ViewGroup).getChildAt(0).layoutParams.height
        // Today holds protected time, so its bar is taller than the bar for the day before.
        assertTrue(bar(6) > bar(5))
    }

    @Test
    fun plansListPricesAndRegionsAndOpenTheWebsite() {
        val main = signedIn()
        click(main, "Account")
        click(main, "Plans")
        shows(main, "TEST PRICING · NO LIVE CHARGES")
        shows(main, "$9.99 / month")
        shows(main, "In testing · public access not open")
        click(main, "$59.99 / year")
        // Tapping the annual price opens the website with `cadence=annual`.
        assertEquals("https://service.example/plans?cadence=annual", shadowOf(main).nextStartedActivity.dataString)
        click(main, "View plans on website")
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        // Refreshing must cause one more config request than were made before the tap.
        val loads = StandIns.seen.count { it == "GET https://vpn-control.example/api/mobile/config" }
        click(main, "Refresh plans & locations")
        until { StandIns.seen.count { it == "GET https://vpn-control.example/api/mobile/config" } > loads }
        shows(main, "Northwind Free")
    }

    @Test
    fun settingsSwitchTheWholeScreenToDark() {
        val main = signedIn()
        click(main, "Settings")
        shows(main, "PrileRex 0.6.0-beta (18)")
        // Background color of the root content view, compared before and after switching to Dark.
        val light = (main.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background as ColorDrawable).color
        click(main, "Dark")
        assertTrue(BoltUi.isDark(app))
        val dark = (main.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background as ColorDrawable).color
        assertNotEquals(light, dark)
        click(main, "Read how PrileRex uses your VPN connection")
        assertEquals("Close", dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun helpAndToolsLeadOn() {
        val main = signedIn()
        click(main, "Account")
        click(main, "Help & support")
        click(main, "Contact support")
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:contact@service.example", mail.dataString)
        click(main, "Connection troubleshooting")
        assertEquals("Connection troubleshooting", shadowOf(dialog()).title)
        click(main, "Account")
        click(main, "Connection tools")
        shows(main, "Split tunneling")
        click(main, "Explore Premium")
        shows(main, "Find your plan")
    }
}
