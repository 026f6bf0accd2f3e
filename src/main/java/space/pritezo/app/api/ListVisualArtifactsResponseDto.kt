/*
 * Serializable artifact list with an optional cursor; fields absent from the input decode as an
 * empty list and null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListVisualArtifactsResponseDto(
    val artifacts: List<VisualArtifactDto> = emptyList(),
    val nextCursor: String? = null,
)
