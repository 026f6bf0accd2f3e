/*
 * One settings home entry, pairing a navigation route and a SettingsHomeGroup with its title,
 * description and keywords.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.ui.navigation.AgentRoute

data class SettingsHomeSection(
    val route: AgentRoute,
    val group: SettingsHomeGroup,
    val title: String,
    val description: String,
    val keywords: List<String>
)
