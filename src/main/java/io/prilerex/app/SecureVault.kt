package io.prilerex.app

import android.content.Context

/** Keeps the session, the lease and the private key in the app's private storage. */
class SecureVault(context: Context) {
    private val preferences = context.getSharedPreferences("bolt-vault", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key. */
    fun set(key: String, value: String?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }
}
