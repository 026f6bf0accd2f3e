/*
 * Holds the notifications toggle; a new state defaults to enabled.
 */
package space.pritezo.app.ui.settings

data class NotificationSettingsState(val enabled: Boolean = true)
