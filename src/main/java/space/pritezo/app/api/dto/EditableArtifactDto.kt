/*
 * Serializable artifact snapshot with title, format, DocumentBlockDto content blocks, and last
 * editor and update time as plain strings.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EditableArtifactDto(
    val artifactId: String,
    val artifactFormat: String,
    val title: String,
    val blocks: List<DocumentBlockDto>,
    val lastEditedBy: String,
    val updatedAt: String,
)
