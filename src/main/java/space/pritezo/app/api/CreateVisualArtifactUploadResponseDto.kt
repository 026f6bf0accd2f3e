/*
 * Serializable response carrying the one visual artifact that a created upload returns.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateVisualArtifactUploadResponseDto(
    val artifact: VisualArtifactDto,
)
