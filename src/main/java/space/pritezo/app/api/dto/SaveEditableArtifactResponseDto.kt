/*
 * Serializable save reply: only status is required; omitted optional fields decode as null.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaveEditableArtifactResponseDto(
    val status: String,
    val revision: String? = null,
    val updatedAt: String? = null,
    val current: EditableArtifactEnvelopeDto? = null,
)
