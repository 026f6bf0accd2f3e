/*
 * Groups capability preferences, an optional message, a callback taking a String and a Boolean,
 * and the kept browser tabs section.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.CapabilityPreference

internal data class DesktopCapabilityPreferencesSection(
    val preferences: List<CapabilityPreference>,
    val message: String?,
    val onSetEnabled: (String, Boolean) -> Unit,
    val keptTabs: DesktopKeptBrowserTabsSection,
)
