package space.pritezo.app.ui.navigation

// Top-level tabs, each with its label and route.
enum class AgentTab(val label: String, val route: AgentRoute) {
    /**
     * The shown label can differ from the entry name; Home displays as "Chat".
     */
    Home("Chat", AgentRoute.Home),
    Files("Files & artifacts", AgentRoute.Files),
    Settings("Settings", AgentRoute.Settings),
}
