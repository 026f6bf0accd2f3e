/*
 * Keeps visual attachment upload records in memory, one per account id and local upload id, and a
 * later write replaces an earlier one. upsertActive and requestCancellation share a cancellation
 * generation: cancelling increments it, so a writer still holding the old generation is refused.
 * pending returns every record except Canceled and Failed ones.
 */
package space.pritezo.app.data

class InMemoryVisualAttachmentUploadStore : VisualAttachmentUploadStore {
    /**
     * Because the key pairs account id with local upload id, the same local upload id under two
     * accounts stays as two records.
     */
    private val records = mutableMapOf<Pair<String, String>, VisualAttachmentUploadRecord>()

    override fun upsert(record: VisualAttachmentUploadRecord) {
        records[record.accountId to record.localUploadId] = record
    }

    override fun upsertActive(
        record: VisualAttachmentUploadRecord,
        expectedCancellationGeneration: Long,
    ): Boolean {
        val key = record.accountId to record.localUploadId
        val current = records[key]
        // The write is refused if the stored generation differs from the expected one (stored 3
        // after a cancel, caller expected 2), or if the stored state is terminal or
        // cancel-requested; a key with no stored record is always written.
        if (
            current != null &&
            (
                current.cancellationGeneration != expectedCancellationGeneration ||
                current.state.isTerminalOrCancelRequestedVisualUploadState()
            )
        ) {
            return false
        }
        records[key] = record
        return true
    }

    override fun requestCancellation(
        accountId: String,
        localUploadId: String,
        updatedAtEpochMillis: Long,
    ): VisualAttachmentUploadRecord? {
        val key = accountId to localUploadId
        val current = records[key]
        if (current == null || current.state.cannotAcceptVisualUploadCancellation()) return null
        val updated = current.copy(
            state = if (current.backendAttachmentId == null) {
                VisualAttachmentUploadState.Canceled
            } else {
                VisualAttachmentUploadState.CancelRequested
            },
            updatedAtEpochMillis = updatedAtEpochMillis,
            cancellationGeneration = current.cancellationGeneration + 1,
            cancellationRequested = true,
        )
        records[key] = updated
        return updated
    }

    override fun replaceWithAcceptedLocalCleanup(records: List<VisualAttachmentUploadRecord>) {
        // All records are checked before any write, so one wrong state leaves the map untouched.
        require(records.all { it.state == VisualAttachmentUploadState.AcceptedLocalCleanupPending })
        records.forEach { record ->
            this.records[record.accountId to record.localUploadId] = record
        }
    }

    override fun pending(): List<VisualAttachmentUploadRecord> =
        records.values.filterNot {
            it.state == VisualAttachmentUploadState.Canceled || it.state == VisualAttachmentUploadState.Failed
        }

    override fun get(accountId: String, localUploadId: String): VisualAttachmentUploadRecord? =
        records[accountId to localUploadId]

    override fun remove(accountId: String, localUploadId: String) {
        records.remove(accountId to localUploadId)
    }
}
