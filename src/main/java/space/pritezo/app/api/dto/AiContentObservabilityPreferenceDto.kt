/*
 * Serializable enabled flag sent with its schemaVersion, a Long version and an updatedAt string.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AiContentObservabilityPreferenceDto(
    val schemaVersion: Int,
    val enabled: Boolean,
    val version: Long,
    val updatedAt: String,
)
