/*
 * Projects backend data into the shared flows inherited from the state owner: connected-apps
 * screen states, capability preferences and the AI content observability preference. Each refresh
 * method fetches from the api, then writes the related flows together. Cancellation is rethrown,
 * and other failures are swallowed so earlier projections stay visible. Pending ids come from one
 * counter shared by every prefix.
 */
package space.pritezo.app.ui.state

import java.util.concurrent.CancellationException

import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.model.CapabilityPreferencesStatus
import space.pritezo.app.ui.settings.AiContentObservabilityPreferencePolicy

internal open class BackendAgentProjectionSupport(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentExperienceStateOwner(dependencies) {

    protected fun applyConnectedAppsState(state: ScreenState<ConnectedAppsContent>) {
        // Only Loaded and NeedsSignIn change the flows; loading, offline and failure states keep
        // the last apps and authorization on screen.
        when (state) {
            is ScreenState.Loaded -> {
                appsFlow.value = state.content.toConnectedApps()
                connectedAppAuthorizationFlow.value = state.content.toConnectedAppAuthorization()
            }
            ScreenState.NeedsSignIn -> {
                // Signing out drops apps and any authorization, so none linger for the next
                // account.
                appsFlow.value = emptyList()
                connectedAppAuthorizationFlow.value = null
            }
            ScreenState.Idle,
            ScreenState.Loading,
            ScreenState.Empty,
            ScreenState.Offline,
            is ScreenState.Limited,
            is ScreenState.ServerRejected,
            is ScreenState.UnexpectedFailure,
            -> Unit
        }
    }

    protected suspend fun refreshCapabilityPreferencesProjection() {
        try {
            currentCapabilityPreferences = api.getCapabilityPreferences().capabilityPreferences
            // After a successful fetch the confirmed copy equals the current one, so no local edit
            // is pending.
            confirmedCapabilityPreferences = currentCapabilityPreferences
            capabilityPreferencesFlow.value = currentCapabilityPreferences.toCapabilityPreferencesUi()
            capabilityPreferencesStatusFlow.value = CapabilityPreferencesStatus()
            // The copy keeps the other email notice fields, clearing only the saving flag and
            // message.
            emailNoticePreferenceFlow.value = emailNoticePreferenceFlow.value.copy(
                choice = currentCapabilityPreferences.toEmailNoticeChoice(),
                saving = false,
                message = null,
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not treated as a failed fetch.
            throw error
        } catch (_: Exception) {
            if (capabilityPreferencesFlow.value.isEmpty()) {
                capabilityPreferencesFlow.value = emptyList()
            }
        }
    }

    protected suspend fun refreshAiContentObservabilityPreferenceProjection() {
        val current = aiContentObservabilityPreferenceFlow.value
        // Marks the refresh as started before the network call.
        aiContentObservabilityPreferenceFlow.value = AiContentObservabilityPreferencePolicy.beginRefresh(current)
        try {
            aiContentObservabilityPreferenceFlow.value =
                AiContentObservabilityPreferencePolicy.confirm(
                    api.getAiContentObservabilityPreference().preference,
                )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failure is derived from the state captured before the refresh began.
            aiContentObservabilityPreferenceFlow.value =
                AiContentObservabilityPreferencePolicy.refreshFailed(current)
        }
    }

    protected fun nextPendingId(prefix: String): String {
        // Incremented before use: with pendingId at 4, nextPendingId("draft") returns "draft_5".
        pendingId += 1
        return "${prefix}_$pendingId"
    }
}
