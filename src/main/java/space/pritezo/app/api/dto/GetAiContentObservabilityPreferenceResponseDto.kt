/*
 * Serializable response that wraps one required preference DTO under the key preference.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GetAiContentObservabilityPreferenceResponseDto(
    val preference: AiContentObservabilityPreferenceDto,
)
