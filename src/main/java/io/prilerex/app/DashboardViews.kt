/*
 * Builds the dashboard sections as views appended to a caller-supplied LinearLayout, drawing
 * shapes, text, icons and spacing through BoltUi. pair creates a row container and decides its
 * orientation, and addPair sizes each tile from that orientation, so tiles must go into a row made
 * by pair. connectionControls, activitySummary, network and history each append one section.
 * activitySummary hands back the view that shows the time-protected value. duration formats
 * millisecond totals as short labels.
 */
package io.prilerex.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

class DashboardViews(private val ui: BoltUi, private val context: Context) {

    // Stacks the tiles vertically on narrow screens or with large font scaling.
    private fun pair(parent: LinearLayout, framed: Boolean = false): LinearLayout {
        // For example, a 320dp-wide screen or a font scale of 1.5 gives a vertical stack.
        val vertical = context.resources.configuration.fontScale > 1.3f ||
            context.resources.configuration.screenWidthDp < 360
        return LinearLayout(context).also {
            it.orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            if (framed) {
                it.background = ui.shape(ui.surface, 18, true)
                it.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
            }
            ui.add(parent, it, 12)
        }
    }

    /**
     * In a horizontal row every tile gets zero width and weight 1, so tiles split the width
     * equally. In a vertical row they take the full width. The 8dp gap goes only before the second
     * and later tiles, as a top margin or a start margin.
     */
    private fun LinearLayout.addPair(view: View) {
        val vertical = orientation == LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(
            if (vertical) LinearLayout.LayoutParams.MATCH_PARENT else 0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            if (vertical) 0f else 1f,
        )
        if (childCount > 0) {
            val spacing = ui.dp(8)
            if (vertical) params.topMargin = spacing else params.marginStart = spacing
        }
        addView(view, params)
    }

    fun connectionControls(
        parent: LinearLayout,
        auto: Boolean,
        excluded: Int,
        onAuto: () -> Unit,
        onSplit: () -> Unit,
    ) {
        val row = pair(parent)
        // Builds two tiles from title, subtitle and action. For example, excluded = 0 reads "All
        // apps" and excluded = 3 reads "3 apps bypassed".
        listOf(
            Triple("Auto-connect", if (auto) "On app launch" else "Off", onAuto),
            Triple(
                "Split tunneling",
                if (excluded == 0) "All apps" else "$excluded apps bypassed",
                onSplit,
            ),
        ).forEach { (title, subtitle, action) ->
            val tile = ui.column().apply {
                setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
                background = ui.ripple(ui.surface, 18, true)
                minimumHeight = ui.dp(92)
                isClickable = true
                isFocusable = true
                setOnClickListener { action() }
            }
            // The icon is picked by comparing the title text, so renaming the "Auto-connect" label
            // switches that tile to the globe icon.
            tile.addView(ui.icon(if (title == "Auto-connect") "bolt" else "globe", 22, if (ui.dark) ui.accent else ui.navy))
            ui.add(tile, ui.text(title, 14f, true), 14)
            ui.add(tile, ui.text(subtitle, 12f, color = ui.muted), 5)
            row.addPair(tile)
        }
    }

    fun activitySummary(
        parent: LinearLayout,
        protectedTime: String,
        onTime: () -> Unit,
        onProtocol: () -> Unit,
    ): TextView {
        val row = pair(parent, framed = true)
        // Adds a clickable tile to the framed row and returns only its large value view.
        fun metric(title: String, value: String, detail: String, action: () -> Unit): TextView {
            val tile = ui.column().apply {
                setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
                minimumHeight = ui.dp(74)
                background = ui.ripple(ui.surface, 14, false)
                isClickable = true
                isFocusable = true
                setOnClickListener { action() }
            }
            ui.add(tile, ui.text(title, 11f, color = ui.muted))
            val valueView = ui.text(value, 18f, true)
            ui.add(tile, valueView, 7)
            ui.add(tile, ui.text(detail, 10f, color = ui.muted), 4)
            row.addPair(tile)
            return valueView
        }
        val timeProtected = metric("Time protected", protectedTime, "Past 7 days · this device", onTime)
        metric("Protocol", "WireGuard", "Connection protocol", onProtocol)
        // Only the time value view is returned, because the protocol value is the fixed text
        // "WireGuard".
        return timeProtected
    }

    fun network(
        parent: LinearLayout,
        data: JSONObject?,
        loading: Boolean,
        originalIP: String? = null,
        nodeIP: String? = null,
        onRefresh: () -> Unit,
    ) {
        // The literal text "null" and blank values count as absent. Only two-letter codes are
        // turned into a localized country name through a Locale region, and any other code leaves
        // country null so the fallback text shows.
        val country = data?.optString("country")
            ?.takeIf { it != "null" && it.isNotBlank() }
            ?.let { code -> if (code.matches(Regex("[A-Za-z]{2}"))) Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.getDefault()) else null }
        val ip = data?.optString("ip")?.takeIf { it != "null" && it.isNotBlank() }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(76)
            setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14))
            background = ui.ripple(ui.canvas, 14, false)
            isClickable = true
            isFocusable = true
            // This spoken description mirrors the visible text, and the loading state overrides
            // the IP value.
            contentDescription = if (loading) "Checking public IP" else "Public IP: ${ip ?: "not checked"}. ${country ?: "Location not checked"}. Tap to refresh."
            setOnClickListener { onRefresh() }
        }
        row.addView(ui.icon("globe", 20, ui.muted))
        val text = ui.column()
        ui.add(text, ui.text("Public IP", 11f, color = ui.muted))
        ui.add(text, ui.text(if (loading) "Checking…" else ip ?: "Check your IP", 14f, true), 4)
        ui.add(text, ui.text(country?.let { "$it · approximate location" } ?: "Tap to check your current route", 11f, color = ui.muted), 4)
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(12); marginEnd = ui.dp(8) })
        row.addView(ui.icon("chevron", 16, ui.muted))
        ui.add(parent, row, 6)
        // The extra line appears only when nodeIP is present. A missing originalIP reads "Not
        // checked".
        if (nodeIP != null) {
            ui.add(parent, ui.text("Original IP · ${originalIP ?: "Not checked"}\nVPN node IP · $nodeIP", 12f, color = ui.muted), 8)
        }
    }

    fun history(parent: LinearLayout, days: List<Pair<LocalDate, Long>>) {
        // The scale is never below one hour, so short days don't fill the chart. An empty list
        // also falls back to one hour.
        val maxDuration = days.maxOfOrNull { it.second }?.coerceAtLeast(3_600_000L) ?: 3_600_000L
        val chart = LinearLayout(context).apply { gravity = Gravity.BOTTOM }
        days.forEach { (date, duration) ->
            val bar = ui.column().apply { gravity = Gravity.CENTER_HORIZONTAL }
            // Bar height is in dp, out of 80. For example, 30 min against a 1h maximum gives
            // 1_800_000 * 80 / 3_600_000 = 40. Non-zero days get at least 3, and zero days get a
            // flat 2 drawn in the line color.
            val height = if (duration > 0) ((duration * 80 / maxDuration).toInt()).coerceAtLeast(3) else 2
            bar.addView(View(context).apply {
                background = ui.shape(if (duration > 0) ui.accent else ui.line, 4)
            }, LinearLayout.LayoutParams(ui.dp(18), ui.dp(height)))
            ui.add(bar, ui.text(date.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()), 11f, color = ui.muted).apply {
                gravity = Gravity.CENTER
            }, 8)
            chart.addView(bar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // The chart has a fixed height of 110dp, and Gravity.BOTTOM lines the bars up along its
        // base.
        parent.addView(chart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(110)).apply { topMargin = ui.dp(12) })
    }

    companion object {
        /**
         * Minutes are truncated. For example, 59_999 ms gives "< 1 min" and 3_900_000 ms gives 65
         * minutes, shown as "1h 5m".
         */
        fun duration(ms: Long): String {
            val minutes = ms / 60_000
            return when {
                ms == 0L -> "0 min"
                minutes == 0L -> "< 1 min"
                minutes < 60 -> "$minutes min"
                else -> "${minutes / 60}h ${minutes % 60}m"
            }
        }
    }
}
