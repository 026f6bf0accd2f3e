package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Metadata for a visual artifact.
 */
@Serializable
data class VisualArtifactDto(
    val visualArtifactId: String,
    val sessionId: String,
    val title: String,
    val mimeType: String,
    val byteSize: Long,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val previewPath: String? = null,
    val safetyStatus: String,
    val createdAt: String,
)
