/*
 * Serializable response holding editable artifact summaries and an optional next cursor.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

/**
 * Because nextCursor defaults to null, input JSON may leave it out.
 */
@Serializable
public data class ListEditableArtifactsResponseDto(
    val artifacts: List<EditableArtifactSummaryDto>,
    val nextCursor: String? = null,
)
