/*
 * Serializable wrapper whose single field carries a CapabilityPreferencesDto under the key
 * capabilityPreferences.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetCapabilityPreferencesResponseDto(
    val capabilityPreferences: CapabilityPreferencesDto,
)
