/*
 * Serializable reply carrying one flag reporting whether deletion happened.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeleteEditableArtifactResponseDto(
    val deleted: Boolean
)
