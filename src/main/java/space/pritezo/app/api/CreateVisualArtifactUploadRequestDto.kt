package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** Request body for creating a visual artifact upload. */
@Serializable
public data class CreateVisualArtifactUploadRequestDto(
    val sessionId: String,
    val sourceKind: String,
    val title: String? = null,
    val mimeType: String,
    val byteSize: Long? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val idempotencyKey: String,
)
