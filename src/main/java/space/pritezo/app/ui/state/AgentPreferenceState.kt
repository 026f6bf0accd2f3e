package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.ui.model.CapabilityPreference
import space.pritezo.app.ui.model.CapabilityPreferencesStatus
import space.pritezo.app.ui.settings.AiContentObservabilityPreferenceState
import space.pritezo.app.ui.settings.EmailNoticePreferenceState

/**
 * An interface of Settings preference state.
 */
interface AgentPreferenceState {
    /**
     * Capability preferences.
     */
    val capabilityPreferences: StateFlow<List<CapabilityPreference>>

    /**
     * Retrieval and mutation status for capabilities.
     */
    val capabilityPreferencesStatus: StateFlow<CapabilityPreferencesStatus>

    /** AI content observability preference. */
    val aiContentObservabilityPreference: StateFlow<AiContentObservabilityPreferenceState>

    /**
     * Current email-notice preference.
     */
    val emailNoticePreference: StateFlow<EmailNoticePreferenceState>
}
