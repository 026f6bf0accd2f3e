package space.pritezo.app.ui.settings

import space.pritezo.app.api.dto.AiContentObservabilityPreferenceDto

/**
 * Pure transitions for the user-controlled switch.
 */
object AiContentObservabilityPreferencePolicy {
    /** Marks a refresh as running and clears any message. */
    fun beginRefresh(
        current: AiContentObservabilityPreferenceState
    ): AiContentObservabilityPreferenceState =
        current.copy(loading = true, message = null)

    /** Validates a stored preference and turns it into a confirmed state. */
    fun confirm(
        preference: AiContentObservabilityPreferenceDto
    ): AiContentObservabilityPreferenceState {
        // Each require throws IllegalArgumentException with the given key instead of returning a
        // state. Only schema 1, a positive version and a non-blank timestamp pass.
        require(preference.schemaVersion == 1) {
            "ai_content_observability_schema_unsupported"
        }
        require(preference.version > 0L) {
            "ai_content_observability_version_invalid"
        }
        require(preference.updatedAt.isNotBlank()) {
            "ai_content_observability_timestamp_invalid"
        }
        // The other fields take their defaults, so confirming also clears loading, saving and any
        // message.
        return AiContentObservabilityPreferenceState(
            confirmedEnabled = preference.enabled,
            confirmedVersion = preference.version,
            updatedAt = preference.updatedAt
        )
    }

    /** Ends a failed load, keeping the last confirmed values and showing why. */
    fun refreshFailed(
        current: AiContentObservabilityPreferenceState
    ): AiContentObservabilityPreferenceState =
        current.copy(
            loading = false,
            saving = false,
            message = AiContentObservabilityPreferenceCopy.LOAD_FAILURE
        )

    /**
     * Starts one write; only allowed while the state can be edited.
     */
    fun beginSave(
        current: AiContentObservabilityPreferenceState
    ): AiContentObservabilityPreferenceState {
        // This throws before the first confirm, during a refresh, or while another save is
        // running. A second tap while saving therefore fails instead of starting a parallel write.
        require(current.canEdit) { "ai_content_observability_preference_not_ready" }
        return current.copy(saving = true, message = null)
    }

    /**
     * Replaces the local state with the stored preference and explains that it
     * was changed elsewhere.
     */
    fun changedElsewhere(
        stored: AiContentObservabilityPreferenceDto
    ): AiContentObservabilityPreferenceState =
        confirm(stored).copy(
            message =
                "This was changed somewhere else, so here is what's saved now. " +
                "Make your change again if you still want it."
        )

    /**
     * Ends a failed save, keeping
     * [AiContentObservabilityPreferenceState.confirmedEnabled] as it was.
     */
    fun saveFailed(
        current: AiContentObservabilityPreferenceState
    ): AiContentObservabilityPreferenceState =
        current.copy(
            loading = false,
            saving = false,
            message = AiContentObservabilityPreferenceCopy.SAVE_FAILURE
        )
}
