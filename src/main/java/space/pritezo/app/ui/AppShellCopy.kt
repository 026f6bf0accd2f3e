/*
 * Holds the fixed text for the app shell's screen titles, its overflow menu, and its theme and
 * developer actions.
 */
package space.pritezo.app.ui

object AppShellCopy {
    const val CHAT_TITLE = "Chat"
    const val FILES_TITLE = "Files & artifacts"
    const val SETTINGS_TITLE = "Settings"
    const val MORE_ACTION = "More"
    const val LIGHT_THEME_ACTION = "Use light theme"
    const val DARK_THEME_ACTION = "Use dark theme"
    const val DEVELOPER_TOOLS_ACTION = "Developer tools"
}
