/*
 * Builds the desktop settings screen from an AgentExperience. It reads each of the experience's
 * state flows into Compose state, then groups those values with the matching experience methods
 * into one section object per settings area. The sections and the current route are handed to
 * DesktopSettingsSurface. Whenever any collected flow emits, this function recomposes and rebuilds
 * every section from current values. It also signs out after account deletion completes, turns
 * scheduled-task chat actions into a conversation draft followed by a move to Home, and chooses
 * the back target from the route.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import space.pritezo.app.data.AccountDataExportDestination
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.settings.NotificationSettingsState
import space.pritezo.app.ui.settings.SchedulePlanningPolicy
import space.pritezo.app.ui.settings.ScheduledTasksScreenCopy
import space.pritezo.app.ui.state.AgentExperience

/**
 * Notification settings and the updates section come in from the caller rather than from
 * experience. Every other section is built here from experience flows.
 */
@Composable
internal fun DesktopSettingsRoute(
    experience: AgentExperience,
    route: AgentRoute,
    darkTheme: Boolean,
    notificationSettings: NotificationSettingsState,
    onSetNotificationsEnabled: (Boolean) -> Unit,
    updates: DesktopUpdatesSection,
    onPrepareConversationDraft: (String) -> Unit,
    onChooseAccountDataExportDestination: () -> AccountDataExportDestination?,
    onSignOut: () -> Unit,
    onNavigate: (AgentRoute) -> Unit,
) {
    // Each collectAsState read sits in this function's scope, so an emission from any of these
    // flows recomposes the whole function.
    val usage by experience.usage.collectAsState()
    val memory by experience.memory.collectAsState()
    val memoryScreenState by experience.memoryScreenState.collectAsState()
    val buddyCore by experience.buddyCore.collectAsState()
    val connectedApps by experience.connectedApps.collectAsState()
    val connectedAppsState by experience.connectedAppsState.collectAsState()
    val connectedAppAuthorization by experience.connectedAppAuthorization.collectAsState()
    val capabilityPreferences by experience.capabilityPreferences.collectAsState()
    val capabilityPreferencesStatus by experience.capabilityPreferencesStatus.collectAsState()
    val keptBrowserTabs by experience.keptBrowserTabs.collectAsState()
    val aiContentObservability by experience.aiContentObservabilityPreference.collectAsState()
    val emailNoticePreference by experience.emailNoticePreference.collectAsState()
    val textPairing by experience.textPairing.collectAsState()
    val accountSkills by experience.accountSkills.collectAsState()
    val accountSkillCatalog by experience.accountSkillCatalog.collectAsState()
    val accountSkillPendingReview by experience.accountSkillPendingReview.collectAsState()
    val scheduledTasks by experience.scheduledTasks.collectAsState()
    val accountDataExport by experience.accountDataExport.collectAsState()
    val accountDeletion by experience.accountDeletion.collectAsState()
    // Sign out once the account deletion has completed.
    LaunchedEffect(accountDeletion.completed) {
        // The effect is keyed on the completed flag, so it reruns only when that flag changes. A
        // false value does nothing, and onSignOut fires on the change to true rather than on every
        // recomposition.
        if (accountDeletion.completed) onSignOut()
    }

    // Each section pairs a collected value with method references bound to this experience
    // instance, so section callbacks call straight into it.
    val memorySection = DesktopMemorySection(
        items = memory,
        state = memoryScreenState,
        onRefresh = experience::refreshMemory,
        onDelete = experience::deleteMemory,
        onCorrect = experience::correctMemory,
        onRemoveShorthand = experience::removeStatedShorthand,
    )
    // The buddyCore value is also read further down to resolve the scheduling time zone.
    val buddyCoreSection = DesktopBuddyCoreSection(
        state = buddyCore,
        onRefresh = experience::refreshBuddyCore,
        onSaveHumanCore = experience::saveHumanCore,
        onRenameBuddy = experience::renameBuddy,
        onClaimBuddyEmailAddress = experience::claimBuddyEmailAddress,
    )
    // Connected apps draw on three separate flows: the screen state, the app list and the
    // authorization state.
    val connectedAppsSection = DesktopConnectedAppsSection(
        state = connectedAppsState,
        apps = connectedApps,
        authorization = connectedAppAuthorization,
        onRefresh = experience::refreshConnectedApps,
        onConnect = experience::connectApp,
        onDisconnect = experience::disconnectApp,
        onDisconnectAll = experience::disconnectAllAppConnections,
    )
    // This section is not placed in the route state directly. It is nested inside the capability
    // preferences section below.
    val keptBrowserTabsSection = DesktopKeptBrowserTabsSection(
        state = keptBrowserTabs,
        onRefresh = experience::refreshKeptBrowserTabs,
        onClose = experience::requestKeptBrowserTabClose,
    )
    // Only the message field of the capability status is passed on. The status object itself does
    // not reach the surface.
    val capabilityPreferencesSection = DesktopCapabilityPreferencesSection(
        preferences = capabilityPreferences,
        message = capabilityPreferencesStatus.message,
        onSetEnabled = experience::setCapabilityEnabled,
        keptTabs = keptBrowserTabsSection,
    )
    // onExportAccountData first asks the caller for a destination. When that returns null, nothing
    // is exported; otherwise the destination is passed to exportAccountData.
    val appSettingsSection = DesktopAppSettingsSection(
        aiContentObservability = aiContentObservability,
        notifications = notificationSettings,
        emailNotices = emailNoticePreference,
        onRefreshAiContentObservability = experience::refreshAiContentObservabilityPreference,
        onSetAiContentObservabilityEnabled = experience::setAiContentObservabilityEnabled,
        onSetNotificationsEnabled = onSetNotificationsEnabled,
        onSetEmailNoticeChoice = experience::setEmailNoticeChoice,
        textPairing = textPairing,
        onSetTextPairingPhoneNumber = experience::setTextPairingPhoneNumber,
        onRequestTextPairingCode = experience::requestTextPairingCode,
        onDisconnectText = experience::disconnectText,
        accountDataExport = accountDataExport,
        onExportAccountData = {
            onChooseAccountDataExportDestination()?.let(
                experience::exportAccountData,
            )
        },
        accountDeletion = accountDeletion,
        onDeleteAccount = experience::deleteAccount,
    )
    // onViewSource hands the source address to openDesktopWebAddress instead of going through
    // experience. Every other skill action is an experience method.
    val skillsSection = DesktopSkillsSection(
        state = accountSkills,
        catalogState = accountSkillCatalog,
        pendingReview = accountSkillPendingReview,
        onRefresh = experience::refreshAccountSkills,
        onSearchCatalog = experience::searchAccountSkillCatalog,
        onViewSource = { sourceUrl -> openDesktopWebAddress(sourceUrl) },
        onImport = experience::importAccountSkill,
        onDismissReview = experience::dismissAccountSkillReview,
        onLoad = experience::loadAccountSkill,
        onUpdate = experience::updateAccountSkill,
        onDisable = experience::disableAccountSkill,
        onEnable = experience::enableAccountSkill,
        onRemove = experience::removeAccountSkill,
        onEdit = experience::editAccountSkill,
        onUndo = experience::undoAccountSkill,
        onForget = experience::forgetAccountSkill,
    )
    // The human core's timezone is used only when buddyCore is Loaded. In any other state, or when
    // the timezone is null, null is passed and resolveTimeZoneId decides the result.
    val schedulePlanningTimeZoneId = SchedulePlanningPolicy.resolveTimeZoneId(
        (buddyCore as? BuddyCoreScreenState.Loaded)?.humanCore?.timezone,
    )
    // Both chat callbacks set the draft before navigating to Home, so the draft is already in
    // place when the conversation screen opens. onAskBuddyToChange turns the task title into prefill
    // text, while onPlanWithBuddy passes the request through unchanged.
    val scheduledWorkSection = DesktopScheduledWorkSection(
        state = scheduledTasks,
        planningTimeZoneId = schedulePlanningTimeZoneId,
        onRefresh = experience::refreshScheduledTasks,
        onAskBuddyToChange = { title ->
            onPrepareConversationDraft(
                ScheduledTasksScreenCopy.editInChatPrefill(title),
            )
            onNavigate(AgentRoute.Home)
        },
        onPlanWithBuddy = { request ->
            onPrepareConversationDraft(request)
            onNavigate(AgentRoute.Home)
        },
        onPause = experience::pauseScheduledTask,
        onResume = experience::resumeScheduledTask,
        onDelete = experience::deleteScheduledTask,
        onRunNow = experience::runScheduledTaskNow,
        onLoadHistory = experience::loadScheduledTaskRunHistory,
        onUpdate = experience::updateScheduledTask,
    )
    // The route travels with the finished sections in one state object, and usage goes in as its
    // collected value with no section wrapper.
    val routeState = DesktopSettingsRouteState(
        route = route,
        usage = usage,
        memory = memorySection,
        buddyCore = buddyCoreSection,
        connectedApps = connectedAppsSection,
        capabilityPreferences = capabilityPreferencesSection,
        appSettings = appSettingsSection,
        skills = skillsSection,
        scheduledWork = scheduledWorkSection,
        updates = updates,
    )
    // onOpenRoute forwards directly to onNavigate. Only onBack adds logic of its own.
    DesktopSettingsSurface(
        state = routeState,
        actions = DesktopSettingsRouteActions(
            onOpenRoute = onNavigate,
            onBack = {
                onNavigate(
                    if (route is AgentRoute.ScheduledTaskDetail) {
                        // A task detail closes back to the task list.
                        AgentRoute.ScheduledTasks
                    } else {
                        // Every route other than a task detail, including Settings itself, goes
                        // back to Settings.
                        AgentRoute.Settings
                    },
                )
            },
        ),
        darkTheme = darkTheme,
    )
}
