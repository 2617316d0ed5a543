/*
 * Allows at most one launch auto-connect per instance. The first consume returns whether all five
 * conditions hold, and any later consume, or any consume after suppress, returns false.
 */
package io.prilerex.app

class LaunchConnectionPolicy {
    private var considered = false

    @Synchronized
    fun consume(
        enabled: Boolean,
        signedIn: Boolean,
        consented: Boolean,
        permissionGranted: Boolean,
        idle: Boolean,
    ): Boolean {
        if (considered) return false
        considered = true
        return enabled && signedIn && consented && permissionGranted && idle
    }

    @Synchronized
    fun suppress() {
        considered = true
    }
}
