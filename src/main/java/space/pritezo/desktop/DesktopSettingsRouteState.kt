/*
 * Groups one settings route with its usage snapshot and the section models for memory, Buddy core,
 * connected apps, capability preferences, app settings, skills, scheduled work and updates.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.UsageSnapshot
import space.pritezo.app.ui.navigation.AgentRoute

internal data class DesktopSettingsRouteState(
    val route: AgentRoute,
    val usage: UsageSnapshot,
    val memory: DesktopMemorySection,
    val buddyCore: DesktopBuddyCoreSection,
    val connectedApps: DesktopConnectedAppsSection,
    val capabilityPreferences: DesktopCapabilityPreferencesSection,
    val appSettings: DesktopAppSettingsSection,
    val skills: DesktopSkillsSection,
    val scheduledWork: DesktopScheduledWorkSection,
    val updates: DesktopUpdatesSection,
)
