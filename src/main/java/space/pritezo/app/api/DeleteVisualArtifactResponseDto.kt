/*
 * A kotlinx-serializable record of two strings: an artifact id and its deletion status.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteVisualArtifactResponseDto(
    val artifactId: String,
    val deletionStatus: String,
)
