/*
 * Serializable pair naming one capability and whether it is enabled.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityPreferenceDto(
    val capability: String,
    val enabled: Boolean
)
