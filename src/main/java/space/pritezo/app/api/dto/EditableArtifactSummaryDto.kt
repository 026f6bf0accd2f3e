/*
 * Serializable artifact summary; updatedAt and title become null when missing from input.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EditableArtifactSummaryDto(
    val artifactId: String,
    val artifactFormat: String,
    val byteSize: Long,
    val updatedAt: String? = null,
    val title: String? = null,
)
