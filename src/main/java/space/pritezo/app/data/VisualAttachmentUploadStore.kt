/*
 * Persists visual attachment upload records keyed by account id plus local upload id, with default
 * methods built on upsert, get and pending. The default get scans pending() linearly, and
 * upsertActive and requestCancellation each read and then write with no locking shown here. A
 * cancellation bumps cancellationGeneration, so a later upsertActive carrying the old generation
 * is refused.
 */
package space.pritezo.app.data

interface VisualAttachmentUploadStore {
    fun upsert(record: VisualAttachmentUploadRecord)

    /**
     * Writes when no row exists; otherwise it writes only when the generation matches and the
     * state is live, e.g. expected 3 against stored 4 returns false.
     */
    fun upsertActive(
        record: VisualAttachmentUploadRecord,
        expectedCancellationGeneration: Long,
    ): Boolean {
        val existing = get(record.accountId, record.localUploadId)
        // A stored row with a newer cancellation generation or a terminal/cancel-requested state wins over this write.
        if (existing != null &&
            (
                existing.cancellationGeneration != expectedCancellationGeneration ||
                    existing.state.isTerminalOrCancelRequestedVisualUploadState()
                )
        ) {
            return false
        }
        upsert(record)
        return true
    }

    fun requestCancellation(
        accountId: String,
        localUploadId: String,
        updatedAtEpochMillis: Long,
    ): VisualAttachmentUploadRecord? {
        val canceledRecord = get(accountId, localUploadId)?.takeUnless {
            it.state.cannotAcceptVisualUploadCancellation()
        }?.let { active ->
            active.copy(
                state = if (active.backendAttachmentId == null) {
                    VisualAttachmentUploadState.Canceled
                } else {
                    VisualAttachmentUploadState.CancelRequested
                },
                updatedAtEpochMillis = updatedAtEpochMillis,
                cancellationGeneration = active.cancellationGeneration + 1,
                cancellationRequested = true,
            )
        } ?: return null

        upsert(canceledRecord)
        return canceledRecord
    }

    fun replaceWithAcceptedLocalCleanup(records: List<VisualAttachmentUploadRecord>)

    fun pending(): List<VisualAttachmentUploadRecord>

    fun get(
        accountId: String,
        localUploadId: String,
    ): VisualAttachmentUploadRecord? =
        pending().firstOrNull { record ->
            record.accountId == accountId && record.localUploadId == localUploadId
        }

    fun remove(
        accountId: String,
        localUploadId: String,
    )
}
