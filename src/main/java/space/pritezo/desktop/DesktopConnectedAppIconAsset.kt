/*
 * Lists the connected apps with a bundled icon, each mapped to one drawable.
 */
package space.pritezo.desktop

enum class DesktopConnectedAppIconAsset {
    GitHub,
    Gmail,
    GoogleCalendar,
    Linear,
    Notion,
    Outlook,
}
