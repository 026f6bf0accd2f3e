/*
 * Lists navigation destinations as a sealed set: fixed screens are singleton objects, while
 * LiveHandoff and ScheduledTaskDetail carry the id of the item they open.
 */
package space.pritezo.app.ui.navigation

sealed interface AgentRoute {
    // Tab routes, referenced by AgentTab.
    data object Home : AgentRoute

    data object Files : AgentRoute

    data object Settings : AgentRoute

    /**
     * Two LiveHandoff routes are equal only when their handoff ids match.
     */
    data class LiveHandoff(val handoffId: String) : AgentRoute

    data object Memory : AgentRoute

    data object BuddyCore : AgentRoute

    data object ConnectedApps : AgentRoute

    data object Capabilities : AgentRoute

    data object Privacy : AgentRoute

    data object Notifications : AgentRoute

    data object AccountSkills : AgentRoute

    data object ScheduledTasks : AgentRoute

    data class ScheduledTaskDetail(val scheduledTaskId: String) : AgentRoute
}
