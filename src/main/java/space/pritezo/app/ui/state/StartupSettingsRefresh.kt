/*
 * Enumerates five startup settings refresh targets as plain named constants.
 */
package space.pritezo.app.ui.state

internal enum class StartupSettingsRefresh {
    Memory,
    BuddyCore,
    ConnectedApps,
    AiContentObservability,
    ScheduledTasks,
}
