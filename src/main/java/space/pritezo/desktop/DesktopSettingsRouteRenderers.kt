/*
 * Picks the desktop settings detail pane for a navigation route, with one composable per route
 * group. Each function switches on the AgentRoute and gives a detail composable the state and
 * callbacks from the section holders it receives, so it holds no state of its own. WorkRoute falls
 * back to the start-here overview for any route it does not handle. The other two functions render
 * nothing for routes outside their group.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import space.pritezo.app.ui.model.UsageSnapshot
import space.pritezo.app.ui.navigation.AgentRoute

/**
 * Desktop settings detail renderers, grouped by the kind of route they show.
 */
internal object DesktopSettingsRouteRenderers {

    /** Renders scheduled work, or the start-here overview for any other route. */
    @Composable
    fun WorkRoute(
        route: AgentRoute,
        usage: UsageSnapshot,
        connectedApps: DesktopConnectedAppsSection,
        scheduledWork: DesktopScheduledWorkSection,
        updates: DesktopUpdatesSection,
        onOpenRoute: (AgentRoute) -> Unit,
        onBack: () -> Unit
    ) = when (route) {
        // The list route and a single task share one screen. The safe cast gives a null task id
        // for ScheduledTasks and the selected id for ScheduledTaskDetail. Picking a task builds a
        // new ScheduledTaskDetail route and hands it back through onOpenRoute rather than changing
        // local state.
        AgentRoute.ScheduledTasks,
        is AgentRoute.ScheduledTaskDetail -> DesktopScheduledActionDetail(
            scheduledWork = scheduledWork,
            scheduledTaskId = (route as? AgentRoute.ScheduledTaskDetail)?.scheduledTaskId,
            onBack = onBack,
            onOpenTask = { taskId -> onOpenRoute(AgentRoute.ScheduledTaskDetail(taskId)) }
        )
        else -> DesktopSettingsStartHere(
            usage = usage,
            connectedApps.authorization,
            scheduledTasksState = scheduledWork.state,
            updates = updates,
            onOpenRoute = onOpenRoute
        )
    }

    /** Renders memory, Buddy core, connected apps and capability preferences. */
    @Composable
    fun RelationshipRoute(
        route: AgentRoute,
        memory: DesktopMemorySection,
        buddyCore: DesktopBuddyCoreSection,
        connectedApps: DesktopConnectedAppsSection,
        capabilityPreferences: DesktopCapabilityPreferencesSection,
        onBack: () -> Unit
    ) = when (route) {
        // Memory gets its whole section. The detail screens that follow take only the fields and
        // callbacks unpacked from their sections.
        AgentRoute.Memory -> DesktopMemoryDetail(memory = memory, onBack = onBack)
        AgentRoute.BuddyCore -> DesktopBuddyCoreDetail(
            buddyCore = buddyCore.state,
            onBack = onBack,
            onRefresh = buddyCore.onRefresh,
            onSaveHumanCore = buddyCore.onSaveHumanCore,
            onRenameBuddy = buddyCore.onRenameBuddy,
            onClaimBuddyEmailAddress = buddyCore.onClaimBuddyEmailAddress
        )
        AgentRoute.ConnectedApps -> DesktopConnectedAppsDetail(
            state = connectedApps.state,
            apps = connectedApps.apps,
            onBack = onBack,
            onRefresh = connectedApps.onRefresh,
            onConnect = connectedApps.onConnect,
            onDisconnect = connectedApps.onDisconnect,
            onDisconnectAll = connectedApps.onDisconnectAll
        )
        // The kept tabs and the status message come from the same preferences section as the
        // toggles. Only onSetEnabled lets this screen change preferences.
        AgentRoute.Capabilities -> DesktopCapabilityPreferencesDetail(
            preferences = capabilityPreferences.preferences,
            message = capabilityPreferences.message,
            onBack = onBack,
            onSetEnabled = capabilityPreferences.onSetEnabled,
            keptTabs = capabilityPreferences.keptTabs
        )
        // These routes belong to other groups, so this function renders nothing for them. They are
        // listed instead of using else, which keeps the expression-bodied when exhaustive by name.
        // Adding an AgentRoute case then fails to compile until it is placed in a branch here.
        AgentRoute.Home,
        AgentRoute.Files,
        AgentRoute.Settings,
        is AgentRoute.LiveHandoff,
        AgentRoute.Privacy,
        AgentRoute.Notifications,
        AgentRoute.AccountSkills,
        AgentRoute.ScheduledTasks,
        is AgentRoute.ScheduledTaskDetail -> Unit
    }

    /** Renders privacy, notification and skill settings. */
    @Composable
    fun PreferenceRoute(
        route: AgentRoute,
        appSettings: DesktopAppSettingsSection,
        skills: DesktopSkillsSection,
        onBack: () -> Unit
    ) = when (route) {
        // Privacy receives the entire app settings section. Notifications below draws only the
        // notification, email notice and text pairing parts of that same section.
        AgentRoute.Privacy -> DesktopPrivacyDetail(appSettings = appSettings, onBack = onBack)
        AgentRoute.Notifications -> DesktopNotificationSettingsDetail(
            state = appSettings.notifications,
            emailNotices = appSettings.emailNotices,
            textPairing = appSettings.textPairing,
            onBack = onBack,
            onSetNotificationsEnabled = appSettings.onSetNotificationsEnabled,
            onSetEmailNoticeChoice = appSettings.onSetEmailNoticeChoice,
            onSetTextPairingPhoneNumber = appSettings.onSetTextPairingPhoneNumber,
            onRequestTextPairingCode = appSettings.onRequestTextPairingCode,
            onDisconnectText = appSettings.onDisconnectText
        )
        // Every skills callback is passed on unchanged, so this branch only wires the section to
        // the detail screen and adds no behavior of its own.
        AgentRoute.AccountSkills -> DesktopSkillsDetail(
            state = skills.state,
            catalogState = skills.catalogState,
            pendingReview = skills.pendingReview,
            onBack = onBack,
            onRefresh = skills.onRefresh,
            onSearchCatalog = skills.onSearchCatalog,
            onViewSource = skills.onViewSource,
            onImport = skills.onImport,
            onDismissReview = skills.onDismissReview,
            onLoad = skills.onLoad,
            onUpdate = skills.onUpdate,
            onDisable = skills.onDisable,
            onEnable = skills.onEnable,
            onRemove = skills.onRemove,
            onEdit = skills.onEdit,
            onUndo = skills.onUndo,
            onForget = skills.onForget
        )
        // This is the same exhaustive listing as in RelationshipRoute. It covers the routes that
        // the relationship and work groups render, so they show nothing here.
        AgentRoute.Home,
        AgentRoute.Files,
        AgentRoute.Settings,
        is AgentRoute.LiveHandoff,
        AgentRoute.Memory,
        AgentRoute.BuddyCore,
        AgentRoute.ConnectedApps,
        AgentRoute.Capabilities,
        AgentRoute.ScheduledTasks,
        is AgentRoute.ScheduledTaskDetail -> Unit
    }
}
