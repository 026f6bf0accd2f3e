/*
 * Handles connected-app connect, authorization and disconnect commands, plus account preference
 * edits (capability toggles, the email notice choice and AI content observability). Every public
 * command either returns early or launches its work on `scope`. Connect commands call
 * `repository.connectProvider` and, only when it reports `ConnectedWithoutAuthorization`, finish
 * the origin the connection was for and refresh scheduled tasks. Capability and email edits change
 * the local copy and UI flows at once. A mutex then runs the saves one at a time, each carrying
 * the confirmed revision, and a version counter decides whether a result or a rollback may still
 * overwrite what is shown.
 */
package space.pritezo.app.ui.state

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import space.pritezo.app.api.CapabilityPreferencesDto
import space.pritezo.app.api.UpdateCapabilityPreferencesRequestDto
import space.pritezo.app.api.VersionedWriteResult
import space.pritezo.app.api.dto.UpdateAiContentObservabilityPreferenceRequestDto
import space.pritezo.app.data.ConnectedAccountConnectOutcome
import space.pritezo.app.data.ConnectedAppConnectionOrigin
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.contentOrNull
import space.pritezo.app.ui.model.CapabilityPreferencesStatus
import space.pritezo.app.ui.model.ConnectedAppConnectionOrigin as ConnectedAppConnectionOriginUi
import space.pritezo.app.ui.settings.AiContentObservabilityPreferencePolicy
import space.pritezo.app.ui.settings.EmailNoticeChoice

/**
 * Uses `scope`, `repository`, `api`, `latestSnapshot` and the preference fields and flows, none of
 * which are declared in this class.
 */
internal abstract class BackendAgentConnectedAppCommands(
    dependencies: BackendAgentExperienceDependencies
) : BackendAgentRelationshipCommands(dependencies),
    AgentConnectedAppCommands,
    AgentPreferenceCommands {
    override fun refreshConnectedApps() {
        scope.launch {
            refreshConnectedAppsForStartupOrSettings()
        }
    }

    override fun connectApp(appId: String) {
        scope.launch {
            val outcome = repository.connectProvider(appId)
            // Scheduled tasks are refreshed only when the connection finished with no
            // authorization step. Any other outcome ends here.
            if (outcome == ConnectedAccountConnectOutcome.ConnectedWithoutAuthorization) {
                repository.refreshScheduledTasks()
            }
        }
    }

    override fun connectAppForRequirement(appId: String, origin: ConnectedAppConnectionOriginUi) {
        scope.launch {
            // Maps the UI origin to the repository's origin type so the connection carries the
            // session id and resolution reference of the requirement.
            val repositoryOrigin = ConnectedAppConnectionOrigin.RuntimeRequirement(
                sessionId = origin.sessionId,
                resolutionReference = origin.resolutionReference
            )
            val outcome = repository.connectProvider(appId, repositoryOrigin)
            // The requirement is resolved here only for an immediate connection. Any other outcome
            // returns without resolving it or refreshing tasks.
            if (outcome != ConnectedAccountConnectOutcome.ConnectedWithoutAuthorization) return@launch
            // The requirement is resolved before the refresh, so the refresh for that session runs
            // after the resolution call has returned.
            repository.resolveConnectedAccountRequirement(origin.sessionId, origin.resolutionReference)
            repository.refreshScheduledTasks(origin.sessionId)
        }
    }

    override fun connectAppForInteraction(appId: String, interactionId: String) {
        // The snapshot is read before launching, so the session id is the one current at call
        // time. With no snapshot the command does nothing.
        val snapshot = latestSnapshot ?: return
        scope.launch {
            val origin = ConnectedAppConnectionOrigin.PendingInteraction(
                sessionId = snapshot.session.sessionId,
                interactionId = interactionId
            )
            val outcome = repository.connectProvider(appId, origin)
            if (outcome != ConnectedAccountConnectOutcome.ConnectedWithoutAuthorization) return@launch
            repository.completeConnectionInteraction(
                sessionId = snapshot.session.sessionId,
                interactionId = interactionId
            )
            repository.refreshScheduledTasks(snapshot.session.sessionId)
        }
    }

    override fun restartConnectedAppAuthorization(appId: String) {
        // `pendingOrigin` is read only when the state holds `ConnectedAppsContent`. Otherwise the
        // origin is null and the connection is attempted with no origin.
        val content = repository.connectedAppsState.value.contentOrNull<ConnectedAppsContent>()
        val origin = content?.pendingOrigin
        scope.launch {
            val outcome = repository.connectProvider(appId, origin)
            if (outcome == ConnectedAccountConnectOutcome.ConnectedWithoutAuthorization) {
                // Unlike the other connect commands, this path does not refresh scheduled tasks
                // afterwards.
                completeConnectedAppOrigin(origin)
            }
        }
    }

    override fun completeConnectedAppAuthorization(
        flowId: String,
        providerKey: String,
        connectionId: String?
    ) {
        scope.launch {
            // The returned origin may be null, and `completeConnectedAppOrigin` then does nothing.
            val origin = repository.confirmConnectedProvider(flowId, providerKey, connectionId)
            completeConnectedAppOrigin(origin)
            // Refreshes tasks for the origin's session. With no origin it falls back to the
            // current snapshot's session, which may also be null.
            repository.refreshScheduledTasks(
                when (origin) {
                    is ConnectedAppConnectionOrigin.RuntimeRequirement -> origin.sessionId
                    is ConnectedAppConnectionOrigin.PendingInteraction -> origin.sessionId
                    null -> latestSnapshot?.session?.sessionId
                }
            )
        }
    }

    /**
     * Shared by the restart and completion paths so that both finish a requirement or an
     * interaction the same way.
     */
    private suspend fun completeConnectedAppOrigin(origin: ConnectedAppConnectionOrigin?) {
        when (origin) {
            is ConnectedAppConnectionOrigin.RuntimeRequirement -> {
                repository.resolveConnectedAccountRequirement(origin.sessionId, origin.resolutionReference)
            }
            is ConnectedAppConnectionOrigin.PendingInteraction -> {
                repository.completeConnectionInteraction(origin.sessionId, origin.interactionId)
            }
            null -> Unit
        }
    }

    override fun disconnectApp(appId: String) {
        scope.launch {
            // The refresh runs after the disconnect call returns, whatever it did.
            repository.disconnectProvider(appId)
            repository.refreshScheduledTasks()
        }
    }

    override fun disconnectAllAppConnections(appId: String) {
        scope.launch {
            repository.disconnectAllProviderConnections(appId)
            repository.refreshScheduledTasks()
        }
    }

    override fun setCapabilityEnabled(capability: String, enabled: Boolean) {
        // Optimistic update: the local copy and the UI show the change before the server has
        // accepted it.
        val nextPreferences = currentCapabilityPreferences.withCapabilityEnabled(capability, enabled)
        currentCapabilityPreferences = nextPreferences
        capabilityPreferencesFlow.value = nextPreferences.toCapabilityPreferencesUi()
        // Marks which capability is being saved, so the UI can tell that toggle apart.
        capabilityPreferencesStatusFlow.value = CapabilityPreferencesStatus(savingCapability = capability)
        scheduleAccountPreferenceSave(AccountPreferenceMutation.Capability)
    }

    override fun setEmailNoticeChoice(choice: EmailNoticeChoice) {
        val current = emailNoticePreferenceFlow.value
        // Choosing the current option again returns early, so no save is scheduled and the version
        // is not bumped.
        if (current.choice == choice) return
        val nextPreferences = currentCapabilityPreferences.withEmailNoticeChoice(choice)
        currentCapabilityPreferences = nextPreferences
        emailNoticePreferenceFlow.value = current.copy(
            choice = choice,
            saving = true,
            message = "Saving your choice..."
        )
        scheduleAccountPreferenceSave(AccountPreferenceMutation.EmailNotice)
    }

    // Saves run one at a time; the version tells each save whether a newer local change has superseded it.
    private fun scheduleAccountPreferenceSave(mutation: AccountPreferenceMutation) {
        // The counter is bumped before launching. For example, two quick toggles get versions 1
        // and 2. When save 1 finishes, it sees 1 ≠ 2 and leaves the display alone.
        accountPreferenceMutationVersion += 1
        val mutationVersion = accountPreferenceMutationVersion
        scope.launch {
            // The lock makes a queued save wait until the previous one has updated
            // `confirmedCapabilityPreferences`, so it sends that newer revision.
            accountPreferenceSaveMutex.withLock {
                try {
                    // The request sends the whole `currentCapabilityPreferences` as it is when the
                    // lock is taken, so it already includes any later local edits.
                    when (val result = api.updateCapabilityPreferences(
                        request = UpdateCapabilityPreferencesRequestDto(currentCapabilityPreferences),
                        expectedRevision = confirmedCapabilityPreferences.revision
                    )) {
                        is VersionedWriteResult.Saved -> applySavedAccountPreferences(
                            result.value.capabilityPreferences, mutationVersion
                        )
                        is VersionedWriteResult.ChangedElsewhere -> {
                            // A conflict replaces the local edits with the stored value, whatever
                            // version this save had.
                            adoptAccountPreferencesChangedElsewhere(
                                result.current.capabilityPreferences
                            )
                        }
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine is not handled as a failed
                    // save and rolled back.
                    throw cause
                } catch (_: Exception) {
                    // Any other failure rolls back, but only if no newer edit has been made since
                    // this save was scheduled.
                    restoreConfirmedAccountPreferences(mutation, mutationVersion)
                }
            }
        }
    }

    private fun applySavedAccountPreferences(
        savedPreferences: CapabilityPreferencesDto,
        mutationVersion: Long
    ) {
        // The confirmed copy is updated even for a stale save, so the next queued save sends the
        // right expected revision.
        confirmedCapabilityPreferences = savedPreferences
        // A newer local change is still pending, so keep showing it.
        if (mutationVersion != accountPreferenceMutationVersion) return
        // Only the latest save gets here. It shows the server's value and clears the saving status
        // and the email message.
        currentCapabilityPreferences = savedPreferences
        capabilityPreferencesFlow.value = savedPreferences.toCapabilityPreferencesUi()
        capabilityPreferencesStatusFlow.value = CapabilityPreferencesStatus()
        emailNoticePreferenceFlow.value = emailNoticePreferenceFlow.value.copy(
            choice = savedPreferences.toEmailNoticeChoice(),
            saving = false,
            message = null
        )
    }

    private fun adoptAccountPreferencesChangedElsewhere(stored: CapabilityPreferencesDto) {
        // Bumping the version makes saves that are already queued leave the display alone when
        // they finish. They still run, now sending the adopted stored value.
        accountPreferenceMutationVersion += 1
        confirmedCapabilityPreferences = stored
        currentCapabilityPreferences = stored
        capabilityPreferencesFlow.value = stored.toCapabilityPreferencesUi()
        capabilityPreferencesStatusFlow.value = CapabilityPreferencesStatus(
            message = "This was changed somewhere else, so here is what's saved now. Make your change again if you still want it."
        )
        emailNoticePreferenceFlow.value = emailNoticePreferenceFlow.value.copy(
            choice = stored.toEmailNoticeChoice(),
            saving = false,
            message = "This was changed somewhere else, so here is what's saved now. Make your change again if you still want it."
        )
    }

    private fun restoreConfirmedAccountPreferences(mutation: AccountPreferenceMutation, mutationVersion: Long) {
        // A stale failure is ignored because a newer save is pending and will set the state
        // itself.
        if (mutationVersion != accountPreferenceMutationVersion) return
        currentCapabilityPreferences = confirmedCapabilityPreferences
        capabilityPreferencesFlow.value = confirmedCapabilityPreferences.toCapabilityPreferencesUi()
        // The failure text appears only on the control that was edited, and the other control's
        // message is cleared.
        capabilityPreferencesStatusFlow.value = capabilityPreferenceFailureStatus(mutation)
        emailNoticePreferenceFlow.value = emailNoticePreferenceFlow.value.copy(
            choice = confirmedCapabilityPreferences.toEmailNoticeChoice(),
            saving = false,
            message = emailNoticePreferenceFailureMessage(mutation)
        )
    }

    /**
     * A capability failure shows a message. An email failure resets the capability status to its
     * default.
     */
    private fun capabilityPreferenceFailureStatus(mutation: AccountPreferenceMutation): CapabilityPreferencesStatus = when (mutation) {
        AccountPreferenceMutation.Capability -> CapabilityPreferencesStatus(
            message = "That capability change couldn't be saved, so it was put back for now."
        )
        AccountPreferenceMutation.EmailNotice -> CapabilityPreferencesStatus()
    }

    /**
     * The mirror of the status mapping: only an email failure gets an email message.
     */
    private fun emailNoticePreferenceFailureMessage(mutation: AccountPreferenceMutation): String? = when (mutation) {
        AccountPreferenceMutation.EmailNotice -> "That email choice didn't save, so the previous choice is back for now."
        AccountPreferenceMutation.Capability -> null
    }

    override fun refreshAiContentObservabilityPreference() {
        scope.launch {
            refreshAiContentObservabilityForStartupOrSettings()
        }
    }

    override fun setAiContentObservabilityEnabled(enabled: Boolean) {
        val current = aiContentObservabilityPreferenceFlow.value
        // Nothing is saved until a confirmed version has loaded, while editing is not allowed, or
        // when the requested value matches the confirmed one.
        val expectedVersion = current.confirmedVersion ?: return
        if (!current.canEdit || current.confirmedEnabled == enabled) return
        // The saving state is shown before the request starts.
        aiContentObservabilityPreferenceFlow.value = AiContentObservabilityPreferencePolicy.beginSave(current)
        // Unlike account preferences, these saves use no mutex or version counter. Each one
        // carries the confirmed version read when it started.
        scope.launch {
            try {
                // The confirmed version is sent as a string revision, and a mismatch returns
                // `ChangedElsewhere`.
                when (
                    val result = api.updateAiContentObservabilityPreference(
                    request = UpdateAiContentObservabilityPreferenceRequestDto(enabled),
                    expectedRevision = expectedVersion.toString()
                )
                ) {
                    is VersionedWriteResult.Saved -> aiContentObservabilityPreferenceFlow.value = AiContentObservabilityPreferencePolicy.confirm(result.value.preference)
                    is VersionedWriteResult.ChangedElsewhere -> aiContentObservabilityPreferenceFlow.value = AiContentObservabilityPreferencePolicy.changedElsewhere(result.current.preference)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed save.
                throw cause
            } catch (_: Exception) {
                // The failure state is built from `current`, the value read before the save began,
                // not from whatever the flow holds now.
                aiContentObservabilityPreferenceFlow.value = AiContentObservabilityPreferencePolicy.saveFailed(current)
            }
        }
    }
}
