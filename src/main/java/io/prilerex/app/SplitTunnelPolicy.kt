package io.prilerex.app

/** Which apps bypass the tunnel, and the WireGuard line that says so. */
object SplitTunnelPolicy {
    /** Saved choices that are still installed; this app never bypasses its own tunnel. */
    fun exclusions(saved: Set<String>, installed: Set<String>, ownPackage: String): Set<String> =
        saved.filter { it in installed && it != ownPackage }.toSortedSet()

    /** The [Interface] line that Config.parse reads, or "" when every app is routed. */
    fun configurationLine(exclusions: Set<String>): String =
        if (exclusions.isEmpty()) "" else "ExcludedApplications = ${exclusions.joinToString(", ")}"
}
