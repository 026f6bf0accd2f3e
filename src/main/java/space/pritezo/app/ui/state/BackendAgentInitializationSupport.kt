package space.pritezo.app.ui.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import space.pritezo.app.data.contentOrNull
import space.pritezo.app.ui.model.UsageSnapshot
import space.pritezo.app.ui.settings.SettingsScreenCopy

/**
 * Startup work shared by the command layers: the signed-in account read, the Buddy access gate and
 * the settings refreshes that startup and Settings both trigger.
 */
internal open class BackendAgentInitializationSupport(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentSessionProjectionSupport(dependencies) {

    /**
     * Reads the account first, then Buddy access, and loads Buddy state only once access is
     * granted.
     */
    protected suspend fun loadInitialBackendState() {
        loadMe()
        buddyAccessRepository.refresh()
        scope.launch { refreshUsage() }
        initializeBuddyStateIfAdmitted()
    }

    /**
     * Settings' plan line: the loaded entitlement's label and the allowance still available. A
     * failed read leaves the line as it is.
     */
    protected suspend fun refreshUsage() {
        val entitlement = buddyAccessRepository.state.value.contentOrNull()?.entitlement ?: return
        try {
            val balance = api.getAllowanceBalance().balance
            usageFlow.value = UsageSnapshot(
                planName = entitlement.label ?: usageFlow.value.planName,
                remainingLabel = SettingsScreenCopy.allowanceRemaining(balance.availablePicoUsd),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The line keeps what it showed.
        }
    }

    /**
     * A failed read keeps the person name and only moves the setup status as
     * accountSetupStatusAfterFailedRead allows.
     */
    protected suspend fun loadMe() {
        try {
            val me = api.getMe()
            repository.setAccountId(me.account.accountId)
            accountFileRepository.bindAccount(me.account.accountId)
            personNameFlow.value = personGreetingName(me.account.displayName)
            accountSetupFlow.value = accountSetupStatusFromMe(me.setup)
            emailNoticePreferenceFlow.value = emailNoticePreferenceFlow.value.copy(
                buddyEmailAddress = me.buddyEmailAddress,
            )
            me.account.analyticsDistinctId?.let(onAuthenticatedAnalyticsIdentity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            accountSetupFlow.value = accountSetupStatusAfterFailedRead(accountSetupFlow.value, error)
        }
    }

    /**
     * Runs once per instance: the mutex keeps a second caller from loading the session twice, and
     * a failed load leaves buddyInitialized false so a later access refresh tries again.
     */
    protected suspend fun initializeBuddyStateIfAdmitted() {
        val admitted = buddyAccessRepository.state.value.contentOrNull()?.entitlement?.buddyAccess == true
        if (!admitted) return
        buddyInitializationMutex.withLock {
            if (buddyInitialized) return
            repository.loadInitialSession(restoreSelectedConversation)
            buddyInitialized = true
        }
        scope.launch { refreshMemoryForStartupOrSettings() }
        scope.launch { refreshBuddyCoreForStartupOrSettings() }
        scope.launch { refreshConnectedAppsForStartupOrSettings() }
        scope.launch { refreshAiContentObservabilityForStartupOrSettings() }
        scope.launch { refreshScheduledTasksForStartupOrSettings() }
        scope.launch { refreshCapabilityPreferencesProjection() }
    }

    protected suspend fun refreshMemoryForStartupOrSettings() {
        startupSettingsRefreshes.run(StartupSettingsRefresh.Memory) {
            repository.refreshMemories()
        }
    }

    protected suspend fun refreshBuddyCoreForStartupOrSettings() {
        startupSettingsRefreshes.run(StartupSettingsRefresh.BuddyCore) {
            repository.refreshBuddyCore()
        }
    }

    protected suspend fun refreshConnectedAppsForStartupOrSettings() {
        startupSettingsRefreshes.run(StartupSettingsRefresh.ConnectedApps) {
            repository.refreshConnectedApps()
        }
    }

    protected suspend fun refreshAiContentObservabilityForStartupOrSettings() {
        startupSettingsRefreshes.run(StartupSettingsRefresh.AiContentObservability) {
            refreshAiContentObservabilityPreferenceProjection()
        }
    }

    /**
     * Scheduled tasks are read for the conversation on screen, or account-wide when there is none.
     */
    protected suspend fun refreshScheduledTasksForStartupOrSettings() {
        startupSettingsRefreshes.run(StartupSettingsRefresh.ScheduledTasks) {
            repository.refreshScheduledTasks(currentConversationSessionId())
        }
    }
}
