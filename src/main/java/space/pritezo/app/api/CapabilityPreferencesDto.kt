/*
 * Serializable preferences snapshot; each field has a default, so absent JSON keys still decode.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityPreferencesDto(
    val version: Int = 1,
    val revision: String = "0",
    val settings: List<CapabilityPreferenceDto> = emptyList(),
    val emailNoticeLevel: String = "never_first"
)
