/*
 * Lists the app's pages, each with a display label and a symbol name; PLANS and HOME share the
 * "bolt" symbol.
 */
package io.prilerex.app

enum class BoltPage(val label: String, val symbol: String) {
    HOME("Connect", "bolt"), ADDONS("Tools", "shield"), SPEED("Speed Test", "speed"),
    HELP("Help", "help"), ACCOUNT("Account", "user"), LOCATIONS("Locations", "globe"),
    SETTINGS("Settings", "settings"), PLANS("Plans", "bolt")
}
