/*
 * Three settings home groups, each carrying its own display label.
 */
package space.pritezo.app.ui.settings

enum class SettingsHomeGroup(val label: String) {
    BuddyAndYou("Buddy and you"),
    WorkingTogether("Working together"),
    ThisApp("This app")
}
