/*
 * Holds the persisted state of one local attachment upload: its file details, separate idempotency
 * keys for the upload and the message, the remote ids and reference once assigned, the progress
 * state, the attempt count and the cancellation flags. The pendingUpload view projects the file
 * fields into a PendingAttachmentUpload. Both request builders delegate to that view and pass the
 * record's byteSize as the fallback size.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable
import space.pritezo.app.api.CreateSessionAttachmentUploadRequestDto
import space.pritezo.app.api.CreateVisualArtifactUploadRequestDto
import space.pritezo.app.api.TaskAttachmentRefDto

/**
 * Fields with defaults may be missing from serialized input. A new record starts in ReadyToUpload
 * with attemptCount 0 and no cancellation.
 */
@Serializable
data class VisualAttachmentUploadRecord(
    val accountId: String,
    val localUploadId: String,
    val localUri: String,
    val preparedFilePath: String,
    val sourceKind: VisualAttachmentSourceKind,
    val displayName: String? = null,
    val title: String? = null,
    val mimeType: String,
    val byteSize: Long,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val uploadIdempotencyKey: String,
    val messageIdempotencyKey: String,
    val messageText: String? = null,
    val secretIngressHiddenValueCount: Int = 0,
    val sessionId: String? = null,
    val visualArtifactId: String? = null,
    val remoteAttachmentReference: TaskAttachmentRefDto? = null,
    val state: VisualAttachmentUploadState = VisualAttachmentUploadState.ReadyToUpload,
    val attemptCount: Int = 0,
    val lastFailure: String? = null,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val attachmentKind: String = "image",
    val sessionAttachmentId: String? = null,
    val cancellationGeneration: Long = 0,
    val cancellationRequested: Boolean = false,
) {
    /**
     * Rebuilt on each access. uploadIdempotencyKey becomes its idempotencyKey, while the message
     * key and the remote ids are not carried over.
     */
    val pendingUpload: PendingAttachmentUpload
        get() = PendingAttachmentUpload(
            localUri = localUri,
            sourceKind = sourceKind,
            displayName = displayName,
            title = title,
            mimeType = mimeType,
            byteSize = byteSize,
            widthPx = widthPx,
            heightPx = heightPx,
            idempotencyKey = uploadIdempotencyKey,
            attachmentKind = attachmentKind,
        )

    /**
     * Only the exact strings "image" and "video" count, so a kind such as "document" gives false.
     */
    val isVisualAttachment: Boolean
        get() = attachmentKind == "image" || attachmentKind == "video"

    /**
     * When both ids are set, visualArtifactId wins. The result is null only when neither is set.
     */
    val backendAttachmentId: String?
        get() = visualArtifactId ?: sessionAttachmentId

    /**
     * Uses the sessionId argument, not the record's own sessionId field.
     */
    fun toUploadRequest(sessionId: String): CreateVisualArtifactUploadRequestDto = pendingUpload.toUploadRequest(
        sessionId = sessionId,
        fallbackByteSize = byteSize,
    )

    /**
     * Like toUploadRequest, but builds the session-attachment request instead.
     */
    fun toSessionAttachmentUploadRequest(sessionId: String): CreateSessionAttachmentUploadRequestDto = pendingUpload.toSessionAttachmentUploadRequest(
        sessionId = sessionId,
        fallbackByteSize = byteSize,
    )
}
