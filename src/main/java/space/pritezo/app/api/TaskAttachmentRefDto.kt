/*
 * Describes a serializable reference to a task attachment, with optional size, MIME type and pixel
 * dimensions.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Nullable fields with defaults may be left out of input when it is decoded.
 */
@Serializable
data class TaskAttachmentRefDto(
    val attachmentId: String,
    val kind: String,
    val title: String,
    val byteSize: Long? = null,
    val mimeType: String? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
)
