/*
 * Carries an artifact's id, format, title and ordered content blocks as serializable data.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

/**
 * DocumentBlockDto must also be serializable for the generated serializer to compile.
 */
@Serializable
data class EditableArtifactContentDto(
    val artifactId: String,
    val artifactFormat: String,
    val title: String,
    val blocks: List<DocumentBlockDto>,
)
