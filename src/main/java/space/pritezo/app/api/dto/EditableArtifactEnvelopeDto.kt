/*
 * Serializable wrapper pairing an EditableArtifactDto with a separate revision string.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EditableArtifactEnvelopeDto(
    val artifact: EditableArtifactDto,
    val revision: String,
)
