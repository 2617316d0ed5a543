/*
 * Keeps two connection settings in a private shared-preferences file; each setter writes
 * asynchronously with apply.
 */
package io.prilerex.app

import android.content.Context

internal class ConnectionPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("bolt-connection", Context.MODE_PRIVATE)

    /**
     * Both accessors pass the set through toSet, so callers never hold the instance the
     * preferences store or return.
     */
    var excludedApps: Set<String>
        get() = preferences.getStringSet("excluded-apps", emptySet())!!.toSet()
        set(value) = preferences.edit().putStringSet("excluded-apps", value.toSet()).apply()

    var connectOnLaunch: Boolean
        get() = preferences.getBoolean("connect-on-launch", false)
        set(value) = preferences.edit().putBoolean("connect-on-launch", value).apply()
}
