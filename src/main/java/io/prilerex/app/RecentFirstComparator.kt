package io.prilerex.app

import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Orders regions so that those present in the recent list come first.
 */
class RecentFirstComparator(
    private val recent: SharedPreferences
) : Comparator<JSONObject> {
    /**
     * Arguments are swapped so a region found in the recent preferences (true) sorts before one
     * that is not; ties keep equal order.
     */
    override fun compare(lhs: JSONObject, rhs: JSONObject): Int = compareValues(
        recent.contains(rhs.optString("region")),
        recent.contains(lhs.optString("region"))
    )
}
