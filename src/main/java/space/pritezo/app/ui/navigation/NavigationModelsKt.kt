/*
 * Maps each AgentRoute to the bottom tab that owns it. The when has no else branch, so the
 * compiler requires every route to be listed, and a new route must be given a tab here.
 */
@file:JvmName("NavigationModelsKt")

package space.pritezo.app.ui.navigation

val AgentRoute.ownerTab: AgentTab
    get() = when (this) {
        AgentRoute.Home, is AgentRoute.LiveHandoff -> AgentTab.Home
        AgentRoute.Files -> AgentTab.Files
        AgentRoute.Settings,
        AgentRoute.Memory,
        AgentRoute.BuddyCore,
        AgentRoute.ConnectedApps,
        AgentRoute.Capabilities,
        AgentRoute.Privacy,
        AgentRoute.Notifications,
        AgentRoute.AccountSkills,
        AgentRoute.ScheduledTasks,
        is AgentRoute.ScheduledTaskDetail,
        -> AgentTab.Settings
    }
