/*
 * Application subclass that sets up the shared Runtime when the process starts.
 */
package io.prilerex.app

import android.app.Application

class BoltApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Runtime.initialize(this)
    }
}
