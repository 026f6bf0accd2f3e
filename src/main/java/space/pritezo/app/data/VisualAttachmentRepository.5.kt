package space.pritezo.app.data

// This file shows part 4 of 14 of the class VisualAttachmentRepository. This part holds the
// replay of pending visual attachment uploads, the staging, lookup, removal and cancellation
// of single uploads, and the checks and path listing that go with them. Members declared in
// other parts that this part uses:
//   private fun effectiveAccountId(): String
//   private fun cleanupAcceptedLocalRecord(record: VisualAttachmentUploadRecord)
//   private suspend fun persistUploadRecord(record: VisualAttachmentUploadRecord)
//   class VisualAttachmentReplayCoordinator
//   suspend fun replayVisualAttachmentBatch(records: List<VisualAttachmentUploadRecord>): VisualReplayDisposition
class VisualAttachmentRepository(
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val onVisualAttachmentStateChanged: suspend (VisualAttachmentUploadRecord) -> Unit,
) {
    private val replayCoordinator = VisualAttachmentReplayCoordinator(
        session = session,
        visualUploadStore = visualUploadStore,
        visualFileReader = visualFileReader,
        persistUploadRecord = ::persistUploadRecord,
        cleanupAcceptedLocalRecord = ::cleanupAcceptedLocalRecord,
    )

    private val acceptedLocalCleanupFence = LinkedHashMap<String, VisualAttachmentUploadRecord>()

    /**
     * Replays every replayable upload for the current account and returns true while any are still
     * replayable afterwards, so the caller knows to try again.
     */
    private suspend fun replayPendingVisualAttachmentUploadsLocked(): Boolean {
        val accountId = effectiveAccountId()
        // Records still fenced for local cleanup are merged over the stored pending ones.
        val pendingRecords = (
            visualUploadStore.pending()
                .filter { it.accountId == accountId }
                .associateBy { it.localUploadId } +
                acceptedLocalCleanupFence.filterValues { it.accountId == accountId }
            )
            .values
            .filter { isReplayableVisualUploadState(it.state) }
        if (pendingRecords.isEmpty()) {
            return false
        }
        // Records already accepted only need their local leftovers cleared; they are never sent
        // again.
        pendingRecords
            .filter { it.state == VisualAttachmentUploadState.AcceptedLocalCleanupPending }
            .forEach { cleanupAcceptedLocalRecord(it) }
        // One batch per message idempotency key, so all attachments of one message replay
        // together.
        for (batch in pendingRecords
            .filter { it.state != VisualAttachmentUploadState.AcceptedLocalCleanupPending }
            .groupBy { it.messageIdempotencyKey }
            .values) {
            val replayed = replayCoordinator.replayVisualAttachmentBatch(batch)
            // A connectivity stop skips the remaining batches and leaves them stored for the next
            // replay.
            if (replayed == VisualReplayDisposition.StopForConnectivity) {
                session.setCurrentState(AgentSessionScreenState.Offline)
                return hasReplayableVisualAttachmentUploads()
            }
        }
        session.setCurrentState(session.loadState())
        return hasReplayableVisualAttachmentUploads()
    }

    fun hasReplayableVisualAttachmentUploads(): Boolean {
        return visualUploadStore.pending().any { record ->
            record.accountId == effectiveAccountId() &&
                isReplayableVisualUploadRecord(record)
        }
    }

    /**
     * Paths from every account's pending records, not only the current account's.
     */
    fun pendingVisualAttachmentPreparedFilePaths(): Set<String> {
        return visualUploadStore.pending()
            .map { it.preparedFilePath }
            .toSet()
    }

    suspend fun stageVisualAttachmentUpload(record: VisualAttachmentUploadRecord) {
        persistUploadRecord(
            record.copy(
                state = VisualAttachmentUploadState.Staged,
                updatedAtEpochMillis = currentEpochMillis(),
            ),
        )
    }

    /**
     * With several staged records, the most recently updated one wins; null when none is staged.
     */
    fun stagedVisualAttachmentUpload(): VisualAttachmentUploadRecord? {
        return visualUploadStore.pending()
            .filter { it.accountId == effectiveAccountId() && it.state == VisualAttachmentUploadState.Staged }
            .maxByOrNull { it.updatedAtEpochMillis }
    }

    fun removeStagedVisualAttachmentUpload(localUploadId: String) {
        val accountId = effectiveAccountId()
        // An unknown id is a no-op, and no file is deleted.
        val record = visualUploadStore.get(accountId, localUploadId) ?: return
        visualUploadStore.remove(accountId = accountId, localUploadId = localUploadId)
        visualFileReader.deletePreparedFile(record.preparedFilePath)
    }

    suspend fun cancelPendingVisualAttachmentUpload(localUploadId: String): Boolean {
        // Null from the store means there is nothing to cancel, and the call returns false.
        val canceled = visualUploadStore.requestCancellation(
            accountId = effectiveAccountId(),
            localUploadId = localUploadId,
            nowEpochMillis = currentEpochMillis(),
        ) ?: return false
        // Listeners see the canceled record before its prepared file is deleted.
        onVisualAttachmentStateChanged(canceled)
        visualFileReader.deletePreparedFile(canceled.preparedFilePath)
        return true
    }

}
