/*
 * Adds confirmed protection time to per-day totals in private shared preferences, keyed by ISO
 * local date. observe() is called repeatedly with the current state, and ProtectionClock turns
 * successive confirmed calls into elapsed milliseconds. days() reads the last seven totals, oldest
 * first.
 */
package io.prilerex.app

import android.content.Context
import android.os.SystemClock

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Aggregates confirmed protection time by local day. Individual sessions are not retained;
 * only the last seven days are kept.
 */
class ProtectionHistory(context: Context) {
    private val prefs = context.getSharedPreferences("bolt-protection-history", Context.MODE_PRIVATE)
    private val clock = ProtectionClock()

    @Synchronized
    fun observe(
        confirmed: Boolean,
        nowElapsed: Long = SystemClock.elapsedRealtime(),
        nowWall: Long = System.currentTimeMillis()
    ) {
        // The delta comes from the monotonic clock, so changes to the wall clock cannot inflate
        // it; wall time only decides the day.
        val delta = clock.observe(confirmed, nowElapsed)
        if (delta <= 0L) return
        val zone = ZoneId.systemDefault()
        val end = Instant.ofEpochMilli(nowWall).atZone(zone)
        val startWall = nowWall - delta
        val start = Instant.ofEpochMilli(startWall).atZone(zone)
        val editor = prefs.edit()
        if (start.toLocalDate() == end.toLocalDate()) {
            val key = end.toLocalDate().toString()
            editor.putLong(key, prefs.getLong(key, 0L) + delta)
        } else {
            val midnightWall = end.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
            // A span that crosses midnight is split: starting at 23:59:50 with a 15000 ms delta,
            // 10000 ms go to the earlier day and 5000 ms to the later.
            val first = (midnightWall - startWall).coerceIn(0L, delta)
            val firstKey = start.toLocalDate().toString()
            val secondKey = end.toLocalDate().toString()
            editor.putLong(firstKey, prefs.getLong(firstKey, 0L) + first)
                .putLong(secondKey, prefs.getLong(secondKey, 0L) + delta - first)
        }
        val cutoff = LocalDate.now(zone).minusDays(6).toString()
        // ISO dates sort correctly as text, so this removes keys dated before the cutoff.
        prefs.all.keys.filter { it < cutoff }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun days(): List<Pair<LocalDate, Long>> = (6 downTo 0).map { offset ->
        val day = LocalDate.now().minusDays(offset.toLong())
        day to prefs.getLong(day.toString(), 0L)
    }
}
