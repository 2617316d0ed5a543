/*
 * Builds the plans screen into parent with BoltUi helpers, in a fixed top-to-bottom order:
 * membership card, premium benefits, billing options from the JSON data, a website button, then
 * the region list. The premium and loaded flags choose the wording. Preview mode shows explanatory
 * text in place of live actions, with no click handlers on prices and no website or refresh
 * buttons. The data may be null or lack fields, and each section then falls back to a plain
 * notice.
 */
package io.prilerex.app

import android.widget.LinearLayout

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import org.json.JSONObject

object PlanScreen {
    fun render(ui: BoltUi, parent: LinearLayout, premium: Boolean, loaded: Boolean, data: JSONObject?, preview: Boolean = false, onRefresh: () -> Unit, onWebsite: (String) -> Unit) {
        ui.heading(parent, "Find your plan", "One membership across your devices.", "PLANS & LOCATIONS")
        val choice = ui.card(parent, 16, true)
        ui.eyebrow(choice, if (preview) "DESIGN PREVIEW" else "YOUR MEMBERSHIP")
        // Preview takes precedence over loaded state, and before data loads a neutral headline is
        // shown instead of free or premium.
        ui.add(choice, ui.text(when { preview -> "Explore the plans"; loaded -> if (premium) "Northwind Premium" else "Northwind Free"; else -> "Choose what fits you" }, 26f, true), 12)
        // Only a loaded premium membership gets the premium wording, so an unknown state shows the
        // free limits.
        ui.add(choice, ui.text(
            if (loaded && premium) "Choose available regions. Connect on up to 5 devices at once."
            else "Free includes one active connection, automatic region selection, and up to 5 registered devices.",
            14f, false, ui.muted), 12)

        val included = ui.card(parent, 16)
        ui.eyebrow(included, "WITH NORTHWIND PREMIUM")
        listOf(
            "Your choice of region" to "Select any region that is currently available.",
            "Up to 5 connections" to "Your phone, tablet, TV and computers. One account.",
            "One place to manage it" to "Your linked sign-in methods share the same membership."
        ).forEach { item -> ui.row(included, "check", item.first, item.second, 14) }

        val pricing = data?.optJSONObject("pricing")
        val options = pricing?.optJSONArray("plans")
        // A missing or empty plans array shows a notice in place of the pricing card.
        if (options != null && options.length() > 0) {
            val card = ui.card(parent)
            ui.eyebrow(card, if (pricing?.optString("mode") == "test") "TEST PRICING · NO LIVE CHARGES" else "CHOOSE YOUR BILLING PERIOD")
            for (index in 0 until options.length()) {
                val plan = options.getJSONObject(index)
                val cadence = plan.optString("cadence")
                // Unknown cadences are skipped, so only these three values ever reach onWebsite.
                val period = when (cadence) {
                    "weekly" -> "week"
                    "monthly" -> "month"
                    "annual" -> "year"
                    else -> continue
                }
                // The amount is read as hundredths of the currency: amount 499 with currency "usd"
                // becomes 4.99 in US dollars, formatted for the device locale. A missing field or
                // an unknown currency code skips the plan.
                val price = try {
                    NumberFormat.getCurrencyInstance().apply {
                        currency = Currency.getInstance(plan.getString("currency").uppercase(Locale.ROOT))
                    }.format(plan.getLong("amount") / 100.0)
                } catch (_: Exception) { continue }
                val action = if (premium) "View membership options" else "Renews until cancelled"
                // In preview the row is shown without a click handler.
                if (preview) ui.row(card, "bolt", "$price / $period", action, 12)
                else ui.row(card, "bolt", "$price / $period", action, 12) { onWebsite(cadence) }
            }
            ui.add(card, ui.text("Review the final price and any taxes before confirming a subscription.", 12f, false, ui.muted), 14)
        } else {
            ui.add(parent, ui.text(
                if (preview) "Prices load from Northwind in the real app."
                else "Current prices are available on the website when billing is ready.",
                13f, false, ui.muted), 20)
        }
        // The button passes an empty cadence to onWebsite rather than a specific billing period.
        if (!preview) ui.button(parent, if (premium) "Manage membership on website" else "View plans on website") { onWebsite("") }
        else ui.add(parent, ui.text(if (preview) "This preview cannot start a purchase." else "Subscriptions are not available in this app yet.", 13f, false, ui.muted), 18)

        ui.space(parent, 28)
        ui.eyebrow(parent, "OUR REGIONS")
        val regionList = data?.optJSONArray("regions")
        // A missing regions array and an empty one get different messages.
        if (regionList == null) {
            ui.add(parent, ui.text(if (preview) "The real app shows current regions and their availability." else "Check current locations before choosing a plan.", 14f, false, ui.muted), 12)
        } else if (regionList.length() == 0) {
            ui.add(parent, ui.text("No regions are currently listed.", 14f, false, ui.muted), 12)
        } else for (index in 0 until regionList.length()) {
            val region = regionList.getJSONObject(index)
            // Any status other than the two listed, including a missing one, is shown as
            // unavailable.
            val status = when (region.optString("status")) {
                "available" -> "Available"
                "testing" -> "In testing · public access not open"
                else -> "Temporarily unavailable"
            }
            ui.row(parent, "globe", region.optString("city"), status, 12)
        }
        ui.add(parent, ui.text("Free selects a healthy free region automatically. Premium lets you choose. Availability depends on server health and capacity.", 12f, false, ui.muted), 16)
        if (!preview) ui.button(parent, "Refresh plans & locations", false) { onRefresh() }
    }
}
