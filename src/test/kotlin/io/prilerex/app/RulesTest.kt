/*
 * Unit tests for rules that take plain values instead of UI input: `ConnectionHealth`,
 * `ConnectionVisualState.from`, `ProtectionClock`, `ProtectionHistory` day buckets,
 * `LaunchConnectionPolicy`, `RecentFirstComparator`, duration text and `SplitTunnelPolicy`. Each
 * test gives exact inputs and checks the boundary at which the answer changes.
 */
package io.prilerex.app

import android.content.Context
import com.wireguard.config.Config
import io.prilerex.app.ConnectionHealth.Status
import io.prilerex.app.ConnectionVisualState.ATTENTION
import io.prilerex.app.ConnectionVisualState.CHECKING
import io.prilerex.app.ConnectionVisualState.CONNECTED
import io.prilerex.app.ConnectionVisualState.CONNECTING
import io.prilerex.app.ConnectionVisualState.DISCONNECTING
import io.prilerex.app.ConnectionVisualState.IDLE
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    @Test
    fun connectionHealth() {
        // With now at 1,000,000,000 ms, the last argument is an expiry in seconds. An expiry equal
        // to now/1000 gives EXPIRED even after a failed renewal; one second later it gives
        // RENEWAL_FAILED.
        val health = ConnectionHealth()
        val now = 1_000_000_000L
        val start = now - 600_000
        health.renewalFailed()
        assertEquals(Status.EXPIRED, health.status(now, start, now, now / 1000))
        assertEquals(Status.RENEWAL_FAILED, health.status(now, start, now, now / 1000 + 1))
        health.renewed()
        // After `renewed`, a third argument 179,999 ms before now is CONNECTED and 180,000 ms
        // before now is WAITING. A value equal to start, or one in the future, is also WAITING.
        assertEquals(Status.CONNECTED, health.status(now, start, now - 179_999, now / 1000 + 1))
        assertEquals(Status.WAITING, health.status(now, start, now - 180_000, now / 1000 + 1))
        assertEquals(Status.WAITING, health.status(now, start, start, now / 1000 + 1))
        assertEquals(Status.WAITING, health.status(now, start, now + 1, now / 1000 + 1))
    }

    @Test
    fun connectionVisualState() {
        // "Disconnecting" text wins even with the third flag set. "Access expired" and "Connection
        // needs attention" both give ATTENTION, and "Waiting for connection" gives CONNECTING.
        assertEquals(DISCONNECTING, ConnectionVisualState.from(false, false, true, "Disconnecting"))
        assertEquals(CONNECTED, ConnectionVisualState.from(true, true, true, "Connected"))
        assertEquals(ATTENTION, ConnectionVisualState.from(false, false, true, "Access expired"))
        assertEquals(ATTENTION, ConnectionVisualState.from(false, false, true, "Connection needs attention"))
        assertEquals(CONNECTING, ConnectionVisualState.from(false, false, true, "Waiting for connection"))
        // With "Disconnected" text the flags decide: true, true, false gives CONNECTING and true,
        // false, false gives CHECKING. All false gives IDLE even when the text says "Connected".
        assertEquals(CONNECTING, ConnectionVisualState.from(true, true, false, "Disconnected"))
        assertEquals(CHECKING, ConnectionVisualState.from(true, false, false, "Disconnected"))
        assertEquals(IDLE, ConnectionVisualState.from(false, false, false, "Connected"))
        assertTrue(CHECKING.moving && !CONNECTED.moving)
    }

    @Test
    fun protectionClockCountsOnlyConfirmedShortGaps() {
        // Trace of the returned values. The first protected sample returns 0, and the next, 3,000
        // ms later, returns 3,000.
        val clock = ProtectionClock()
        assertEquals(0L, clock.observe(true, 1_000))
        assertEquals(3_000L, clock.observe(true, 4_000))
        // An unprotected sample returns 0. The protected sample right after it also returns 0. A
        // protected sample 15,001 ms later returns 0, and a repeat at the same time returns 0.
        assertEquals(0L, clock.observe(false, 5_000))
        assertEquals(0L, clock.observe(true, 6_000))
        assertEquals(0L, clock.observe(true, 21_001))
        assertEquals(0L, clock.observe(true, 21_001))
    }

    @Test
    fun protectionHistorySplitsAtMidnightAndKeepsSevenDays() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val midnight = today.atStartOfDay(zone).toInstant().toEpochMilli()
        // Protection history is stored in this preference file, keyed by ISO date strings.
        val stored = app.getSharedPreferences("bolt-protection-history", Context.MODE_PRIVATE)
        // Seeds 5 ms for seven days ago and 7 ms for six days ago.
        stored.edit().putLong(today.minusDays(7).toString(), 5).putLong(today.minusDays(6).toString(), 7).apply()
        val history = ProtectionHistory(app)
        // The two samples are 15,000 ms apart on both clocks and straddle midnight. The 10,000 ms
        // before midnight go to yesterday and the 5,000 ms after go to today.
        history.observe(true, 100_000, midnight - 10_000)
        history.observe(true, 115_000, midnight + 5_000)
        assertEquals(10_000L, stored.getLong(today.minusDays(1).toString(), 0))
        assertEquals(5_000L, history.days().last().second)
        // The seven-day-old key is removed. `days()` then holds 7 entries, from six days ago with
        // 7 up to today.
        assertFalse(stored.contains(today.minusDays(7).toString()))
        assertEquals(7L, history.days().first().second)
        assertEquals(7, history.days().size)
    }

    @Test
    fun launchConnectionIsDecidedOnce() {
        val policy = LaunchConnectionPolicy()
        // A call with any false argument returns false and still uses up the policy, so a
        // following all-true call also returns false.
        assertFalse(policy.consume(true, true, true, false, true))
        assertFalse(policy.consume(true, true, true, true, true))
        // A fresh policy given all true returns true, and `suppress` makes it return false.
        assertTrue(LaunchConnectionPolicy().consume(true, true, true, true, true))
        val suppressed = LaunchConnectionPolicy().apply { suppress() }
        assertFalse(suppressed.consume(true, true, true, true, true))
    }

    @Test
    fun recentRegionsComeFirstInTheirOrder() {
        val recent = app.getSharedPreferences("recent", Context.MODE_PRIVATE)
        // The entry with the higher stored value comes first, so "a" (2) sorts before "c" (1).
        // Regions with no stored value keep their original order after them.
        recent.edit().putLong("c", 1).putLong("a", 2).apply()
        val regions = listOf("a", "b", "c", "d").map { JSONObject().put("region", it) }
        assertEquals(listOf("a", "c", "b", "d"), regions.sortedWith(RecentFirstComparator(recent)).map { it.getString("region") })
    }

    @Test
    fun durationText() {
        // Input is in milliseconds. Anything under 60,000 reads "< 1 min", 3,599,999 rounds down
        // to "59 min", and 5,400,000 reads "1h 30m".
        assertEquals("0 min", DashboardViews.duration(0))
        assertEquals("< 1 min", DashboardViews.duration(59_999))
        assertEquals("59 min", DashboardViews.duration(3_599_999))
        assertEquals("1h 30m", DashboardViews.duration(5_400_000))
    }

    @Test
    fun splitTunnelPolicy() {
        // "gone.app" is missing from the second set and the app's own package is dropped, which
        // leaves only a.app and b.app.
        val exclusions = SplitTunnelPolicy.exclusions(setOf("b.app", "a.app", "gone.app", "io.prilerex.app"),
            setOf("a.app", "b.app", "io.prilerex.app"), "io.prilerex.app")
        assertEquals(setOf("a.app", "b.app"), exclusions)
        // An empty set yields an empty line, so the configuration gets no exclusion entry.
        assertEquals("", SplitTunnelPolicy.configurationLine(emptySet()))
        // Building a configuration from the line and real keys, then parsing it with the WireGuard
        // `Config` parser, shows that the line reads back as the same excluded set.
        val text = "[Interface]\nPrivateKey = ${Runtime.keys().privateKey.toBase64()}\n" +
            SplitTunnelPolicy.configurationLine(exclusions) + "\n[Peer]\nPublicKey = ${Runtime.keys().publicKey.toBase64()}\n"
        assertEquals(exclusions, Config.parse(text.byteInputStream()).`interface`.excludedApplications)
    }
}
