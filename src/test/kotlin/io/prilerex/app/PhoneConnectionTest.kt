/*
 * Drives `MainActivity` under Robolectric through the VPN connection lifecycle: disclosure
 * consent, the system VPN permission, `ConnectionService` start, lease renewal, the notification,
 * auto-connect, split tunneling and region choice. Services only run when `runServices` is called
 * inside `until` polls. `Runtime.state` and `Runtime.detail` are checked as the shared status that
 * the screen and notification reflect. Counts taken from `StandIns.seen` confirm that each session
 * call happens exactly the expected number of times.
 */
package io.prilerex.app

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import io.prilerex.stubs.ControlServer
import io.prilerex.stubs.ShadowGoBackend
import io.prilerex.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

class PhoneConnectionTest : AppTest() {
    /**
     * Text of the most recently posted notification, read from its "android.text" extra, or null
     * when nothing has been posted.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getString("android.text")

    /**
     * Counts only exact matches of a "METHOD URL" entry.
     */
    private fun requests(call: String) = StandIns.seen.count { it == call }

    @Test
    fun connectsThroughConsentAndPermissionThenDisconnects() {
        val main = signedIn()
        // Runs the `leavesWhileLoading` helper on a second `MainActivity` for the Connect VPN
        // action and the config request, before the main flow starts.
        leavesWhileLoading(Robolectric.buildActivity(MainActivity::class.java).setup(), "Connect VPN", "/api/mobile/config")
        click(main, "Connect VPN")
        agree()
        // After agreeing to the disclosure, an activity is started for result with request code
        // 42, and the test grants it.
        val permission = shadowOf(main).nextStartedActivityForResult
        assertEquals(42, permission.requestCode)
        grant(main, permission.intent)
        // `runServices` is called on every poll so the started `ConnectionService` actually runs.
        until { runServices(); Runtime.state == "Connected" }
        assertEquals("Amsterdam · WireGuard · All apps routed", Runtime.detail)
        until { notificationText() == "Connected" }
        shows(main, "Connected")
        // Only one session POST is made for the whole connect flow.
        assertEquals(1, requests("POST https://vpn-control.example/api/vpn/session"))

        click(main, "Disconnect")
        // Tapping Disconnect sets "Disconnecting" at once, before the service finishes.
        assertEquals("Disconnecting", Runtime.state)
        until { runServices(); Runtime.state == "Disconnected" }
        assertEquals(1, requests("DELETE https://vpn-control.example/api/vpn/session"))
        // After disconnecting, the lease is removed from the vault.
        assertNull(Runtime.vault.get("lease"))
    }

    @Test
    fun renewsTheLeaseAndReportsAFailedRenewal() {
        val main = signedIn()
        connect(main)
        val service = connectionService()
        // Five minutes later, as far as the service knows.
        ReflectionHelpers.setField(service, "nextRenew", 0L)
        until { requests("PATCH https://vpn-control.example/api/vpn/session") == 1 }
        // The renewed lease is stored with a positive `expiresAt` while the state stays Connected.
        until { JSONObject(Runtime.vault.get("lease")!!).getLong("expiresAt") > 0 && Runtime.state == "Connected" }
        // The server ends the session; the next renewal fails.
        Runtime.api.request("/api/vpn/session", "DELETE", JSONObject().put("sessionId", JSONObject(Runtime.vault.get("lease")!!).getString("sessionId")))
        ReflectionHelpers.setField(service, "nextRenew", 0L)
        // A failed renewal is shown as "Connection needs attention".
        until { Runtime.state == "Connection needs attention" }
    }

    @Test
    fun autoConnectConnectsOnceOnTheNextLaunch() {
        val main = signedIn()
        connect(main)
        // The notification's Disconnect action ends it too.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().actions[0].actionIntent.send()
        until { runServices(); Runtime.state == "Disconnected" }
        click(main, "Account")
        click(main, "Connection tools")
        click(main, "Auto-connect")
        shows(main, "On app launch")
        // Turning auto-connect on only saves the preference; no service is started now.
        assertTrue(ConnectionPreferences(app).connectOnLaunch)
        assertNull(shadowOf(app).peekNextStartedService())
        // A later launch: a new process starts BoltApplication, then the launcher intent.
        Runtime.initialize(app)
        connectsOnce(Robolectric.buildActivity(MainActivity::class.java).setup())
    }

    @Test
    fun splitTunnelingExcludesChosenApps() {
        // Registers two launcher activities so the split-tunneling picker has two apps to list.
        listOf("org.example.mail", "org.example.maps").forEach { name ->
            val component = ComponentName(name, "$name.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val main = signedIn()
        click(main, "Settings")
        click(main, "Split tunneling")
        val picker = dialog()
        // Clicking positions 0 and 1 ticks both apps before confirming.
        picker.listView.performItemClick(null, 0, 0)
        picker.listView.performItemClick(null, 1, 1)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shows(main, "2 apps bypassed")
        click(main, "Connect")
        connect(main)
        // The shadow backend keeps the config it was given, and the excluded applications must be
        // exactly the two chosen apps.
        val config = Shadow.extract<ShadowGoBackend>(Runtime.backend).config!!
        assertEquals(setOf("org.example.mail", "org.example.maps"), config.`interface`.excludedApplications)
        assertEquals("Amsterdam · WireGuard · 2 apps bypass VPN", Runtime.detail)
        until { notificationText() == "Connected · 2 apps bypass VPN" }
    }

    @Test
    fun freeAccountsGetAnAutomaticRegionAndPremiumChoosesWhileDisconnected() {
        // `System.nanoTime` makes the email unique, so each run gets its own account in
        // `ControlServer.accounts`.
        val email = "traveller${System.nanoTime()}@example.com"
        val main = signedIn(email)
        click(main, "Choose location and connect")
        shows(main, "Free selects a healthy free region automatically.")
        // The account becomes premium on the server side only. The app sees the change on its next
        // load.
        ControlServer.accounts.getValue(email).premium = true
        click(main, "Connect")
        click(main, "Locations")
        shows(main, "Singapore")
        click(main, "Singapore")
        agree()
        // The permission activity may not start again here, so it is granted only when present.
        shadowOf(main).nextStartedActivityForResult?.let { grant(main, it.intent) }
        until { runServices(); Runtime.state == "Connected" }
        assertEquals("Singapore · WireGuard · All apps routed", Runtime.detail)
        click(main, "Locations")
        // The region in use is listed first, ahead of the other two.
        assertEquals(listOf("Singapore", "Amsterdam", "New York"),
            texts(main).filter { it in listOf("Singapore", "Amsterdam", "New York") })
        click(main, "Amsterdam")
        // Choosing another location while connected is refused. The state stays Connected and no
        // second session is created.
        shows(main, "Disconnect before changing server location.")
        assertEquals("Connected", Runtime.state)
        assertEquals(1, requests("POST https://vpn-control.example/api/vpn/session"))
    }
}
