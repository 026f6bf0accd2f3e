package space.pritezo.app.ui.settings

import space.pritezo.app.ui.navigation.AgentRoute

/** One "needs a look" line and the place it takes you. */
data class SettingsAttentionItem(
    val text: String,
    val route: AgentRoute,
)
