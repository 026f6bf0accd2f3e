/*
 * Declares the operations for sending session messages with visual attachments, replaying or
 * cancelling pending uploads, and keeping one staged upload.
 */
package space.pritezo.app.data

interface TaskAttachmentCapability {
    /**
     * This overload starts from raw bytes and a session id; the next one reuses an existing upload
     * record.
     */
    suspend fun sendSessionMessageWithAttachment(
        text: String,
        sessionId: String,
        attachment: PendingAttachmentUpload,
        bytes: ByteArray,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): VisualAttachmentUploadRecord?

    suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): VisualAttachmentUploadRecord?

    suspend fun sendSessionMessageWithAttachments(
        text: String,
        records: List<VisualAttachmentUploadRecord>,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): List<VisualAttachmentUploadRecord>

    /**
     * Suspends while pending uploads are retried; the Boolean result is defined by the
     * implementation.
     */
    suspend fun replayPendingVisualAttachmentUploads(): Boolean

    fun hasReplayableVisualAttachmentUploads(): Boolean

    fun pendingVisualAttachmentPreparedFilePaths(): Set<String>
    /**
     * The staged upload is read back by stagedVisualAttachmentUpload and cleared by id with
     * removeStagedVisualAttachmentUpload.
     */
    suspend fun stageVisualAttachmentUpload(record: VisualAttachmentUploadRecord)

    fun stagedVisualAttachmentUpload(): VisualAttachmentUploadRecord?

    fun removeStagedVisualAttachmentUpload(localUploadId: String)

    suspend fun cancelPendingVisualAttachmentUpload(localUploadId: String): Boolean
}
