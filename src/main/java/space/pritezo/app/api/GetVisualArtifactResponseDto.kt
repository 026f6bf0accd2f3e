/*
 * Serializable response wrapping one visual artifact under the single field artifact.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetVisualArtifactResponseDto(
    val artifact: VisualArtifactDto,
)
