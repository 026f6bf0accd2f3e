/*
 * Serializable wrapper holding one CapabilityPreferencesDto under the key capabilityPreferences.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCapabilityPreferencesRequestDto(
    val capabilityPreferences: CapabilityPreferencesDto,
)
