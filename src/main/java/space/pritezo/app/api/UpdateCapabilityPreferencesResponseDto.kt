/*
 * Serializable wrapper with the same single-field shape as UpdateCapabilityPreferencesRequestDto.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCapabilityPreferencesResponseDto(
    val capabilityPreferences: CapabilityPreferencesDto,
)
