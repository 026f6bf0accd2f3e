/*
 * Serializable request body for a preference update that carries one boolean field, enabled.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAiContentObservabilityPreferenceRequestDto(
    val enabled: Boolean,
)
