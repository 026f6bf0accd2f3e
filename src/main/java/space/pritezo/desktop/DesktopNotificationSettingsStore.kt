/*
 * Keeps a notifications on/off flag in Java user preferences. A missing preferences node or a
 * failed read yields enabled, and failed writes are ignored.
 */
package space.pritezo.desktop

import java.util.prefs.Preferences

internal class DesktopNotificationSettingsStore(
    private val preferences: Preferences? = runCatching {
        Preferences.userRoot().node("space/pritezo/desktop/settings")
    }.getOrNull(),
) {
    fun notificationsEnabled(): Boolean {
        val settings = preferences ?: return true
        return runCatching {
            settings.getBoolean(NOTIFICATIONS_ENABLED, true)
        }.getOrDefault(true)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        runCatching {
            // With no node, the value is dropped, so later reads return true.
            preferences?.putBoolean(NOTIFICATIONS_ENABLED, enabled)
        }
    }
}

private const val NOTIFICATIONS_ENABLED = "notifications_enabled"
