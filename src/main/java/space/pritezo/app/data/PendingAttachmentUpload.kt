/*
 * Holds one locally picked attachment that is waiting to upload, in a serializable form, and turns
 * it into one of two upload request objects for a session. Both builders share the same title
 * fallback and byte-size fallback. The visual request carries pixel dimensions, while the session
 * request carries the attachment kind instead.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable
import space.pritezo.app.api.CreateSessionAttachmentUploadRequestDto
import space.pritezo.app.api.CreateVisualArtifactUploadRequestDto

@Serializable
data class PendingAttachmentUpload(
    val localUri: String,
    val sourceKind: VisualAttachmentSourceKind,
    val displayName: String? = null,
    val title: String? = null,
    val mimeType: String,
    val byteSize: Long? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val idempotencyKey: String,
    val attachmentKind: String = "image",
) {
    /**
     * Blank values count as missing, so a title of "  " with a null displayName and attachmentKind
     * "video" gives "Video". Any kind other than "image" or "video" gives "File".
     */
    val displayTitle: String
        get() = title?.takeIf { it.isNotBlank() }
            ?: displayName?.takeIf { it.isNotBlank() }
            ?: when (attachmentKind) {
                "image" -> "Image"
                "video" -> "Video"
                else -> "File"
            }

    /**
     * Only these two exact lowercase kinds count, so "file" or "Image" gives false.
     */
    val isVisualAttachment: Boolean
        get() = attachmentKind == "image" || attachmentKind == "video"

    /**
     * A recorded byteSize takes priority, and fallbackByteSize is sent only when byteSize is null.
     */
    fun toUploadRequest(
        sessionId: String,
        fallbackByteSize: Long,
    ): CreateVisualArtifactUploadRequestDto =
        CreateVisualArtifactUploadRequestDto(
            sessionId = sessionId,
            sourceKind = sourceKind.wireValue,
            title = displayTitle,
            mimeType = mimeType,
            byteSize = byteSize ?: fallbackByteSize,
            widthPx = widthPx,
            heightPx = heightPx,
            idempotencyKey = idempotencyKey,
        )

    /**
     * Leaves out widthPx and heightPx.
     */
    fun toSessionAttachmentUploadRequest(
        sessionId: String,
        fallbackByteSize: Long,
    ): CreateSessionAttachmentUploadRequestDto =
        CreateSessionAttachmentUploadRequestDto(
            sessionId = sessionId,
            sourceKind = sourceKind.wireValue,
            kind = attachmentKind,
            title = displayTitle,
            mimeType = mimeType,
            byteSize = byteSize ?: fallbackByteSize,
            idempotencyKey = idempotencyKey,
        )
}
