/*
 * Implements the attachment capability by passing every call straight to
 * VisualAttachmentRepository. Each override hands over the same arguments and returns the
 * repository's result unchanged, so staging, replay and cancellation behaviour all live in that
 * repository. Callers reach it through the interface type, which keeps the repository out of their
 * view.
 */
package space.pritezo.app.data

/**
 * Internal, so code outside the module sees only TaskAttachmentCapability.
 */
internal class TaskAttachmentDelegate(
    private val repository: VisualAttachmentRepository,
) : TaskAttachmentCapability {

    /**
     * No default is given for onAccepted here; Kotlin overrides inherit the interface default, so
     * callers that omit it still get the empty callback.
     */
    override suspend fun sendSessionMessageWithAttachment(
        text: String,
        sessionId: String,
        attachment: PendingAttachmentUpload,
        bytes: ByteArray,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): VisualAttachmentUploadRecord? {
        // Named arguments keep the two same-typed text and sessionId strings from being swapped.
        return repository.sendSessionMessageWithAttachment(
            text = text,
            sessionId = sessionId,
            attachment = attachment,
            bytes = bytes,
            onAccepted = onAccepted,
        )
    }

    /**
     * Passes the record positionally; the repository's parameter order must stay text, record,
     * callback.
     */
    override suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): VisualAttachmentUploadRecord? {
        return repository.sendSessionMessageWithAttachment(text, record, onAccepted)
    }

    /**
     * The returned list comes straight from the repository, with no filtering or copying here.
     */
    override suspend fun sendSessionMessageWithAttachments(
        text: String,
        records: List<VisualAttachmentUploadRecord>,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): List<VisualAttachmentUploadRecord> {
        return repository.sendSessionMessageWithAttachments(text, records, onAccepted)
    }

    override suspend fun replayPendingVisualAttachmentUploads(): Boolean {
        return repository.replayPendingVisualAttachmentUploads()
    }

    /**
     * Not suspending, so the repository answer must be available without waiting.
     */
    override fun hasReplayableVisualAttachmentUploads(): Boolean {
        return repository.hasReplayableVisualAttachmentUploads()
    }

    override fun pendingVisualAttachmentPreparedFilePaths(): Set<String> {
        return repository.pendingVisualAttachmentPreparedFilePaths()
    }

    override suspend fun stageVisualAttachmentUpload(record: VisualAttachmentUploadRecord) {
        repository.stageVisualAttachmentUpload(record)
    }

    override fun stagedVisualAttachmentUpload(): VisualAttachmentUploadRecord? {
        return repository.stagedVisualAttachmentUpload()
    }

    override fun removeStagedVisualAttachmentUpload(localUploadId: String) {
        repository.removeStagedVisualAttachmentUpload(localUploadId)
    }

    /**
     * The Boolean is whatever the repository reports for that local upload id.
     */
    override suspend fun cancelPendingVisualAttachmentUpload(localUploadId: String): Boolean {
        return repository.cancelPendingVisualAttachmentUpload(localUploadId)
    }
}
