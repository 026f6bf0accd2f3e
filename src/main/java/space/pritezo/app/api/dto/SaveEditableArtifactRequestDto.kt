/*
 * Serializable save request carrying artifact content and an optional base revision, null when
 * omitted.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaveEditableArtifactRequestDto(
    val artifact: EditableArtifactContentDto,
    val baseRevision: String? = null,
)
