/*
 * Serializable response that wraps one AiContentObservabilityPreferenceDto under the field
 * preference.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAiContentObservabilityPreferenceResponseDto(
    val preference: AiContentObservabilityPreferenceDto,
)
