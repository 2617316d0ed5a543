/*
 * Shows the VPN data-use disclosure in a dialog and records consent in private shared preferences.
 * accepted compares the stored version with VERSION. show stores VERSION and then runs
 * continueAction only when the user agrees in consent mode. Raising VERSION makes every earlier
 * acceptance read as not accepted, so the prompt appears again.
 */
package io.prilerex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

internal object VpnDisclosure {
    private const val PREFS = "bolt-vpn-disclosure"
    /**
     * Holds the disclosure version the user agreed to; a missing entry reads as 0, which never
     * equals VERSION.
     */
    private const val KEY = "accepted-version"
    private const val VERSION = 2

    const val TITLE = "How PrileRex uses your VPN connection"
    const val MESSAGE = "PrileRex uses Android’s VPN service to route your device’s network traffic through " +
        "an encrypted WireGuard tunnel to a PrileRex gateway. The gateway forwards that traffic to the " +
        "internet. If you choose apps to bypass the VPN in Split tunneling, their traffic uses your " +
        "regular internet connection and is not protected by PrileRex. Android’s Block connections " +
        "without VPN blocks bypassed apps instead.\n\n" +
        "For account access and service operation, PrileRex stores your email/account, registered device " +
        "name and public VPN key, connection region and timing, and aggregate uploaded/downloaded bytes. " +
        "Usage totals appear in your account. Request IP addresses are used for abuse-rate limits. " +
        "Private VPN keys stay on your device.\n\n" +
        "The gateway configuration does not log browsing destinations, DNS queries or packet contents. " +
        "Operational connection metadata and usage totals are collected. The gateway forwards DNS requests " +
        "to its configured resolver provider.\n\n" +
        "This beta has not completed real-device tunnel and leak testing. If Android revokes or stops the " +
        "VPN, normal connectivity may resume unless you enable Always-on VPN and Block connections without " +
        "VPN in Android Settings."

    /**
     * True only on an exact match, so a stored 1 from an earlier acceptance gives false while
     * VERSION is 2.
     */
    fun accepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0) == VERSION

    fun show(
        activity: Activity,
        requestConsent: Boolean,
        continueAction: () -> Unit = {},
    ) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(TITLE)
            .setMessage(MESSAGE)
        // In consent mode, Not now just dismisses the dialog, storing nothing and skipping
        // continueAction.
        if (requestConsent) {
            builder.setNegativeButton("Not now", null)
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so accepted returns true when continueAction runs.
            builder.setPositiveButton("Agree & continue") { _, _ ->
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY, VERSION)
                    .apply()
                continueAction()
            }
        } else {
            // Without consent mode, the dialog is read-only and closing it never records
            // acceptance.
            builder.setPositiveButton("Close", null)
        }
        builder.show()
    }
}
