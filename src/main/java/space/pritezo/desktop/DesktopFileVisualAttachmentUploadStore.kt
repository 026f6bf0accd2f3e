/*
 * Keeps visual attachment upload records in one file, keyed by the pair of account id and local
 * upload id. Every public method locks on the store instance and reads the whole list through
 * allRecords. Methods that change data build a new list, dropping the matching record and
 * appending any replacement, then pass the old and new lists to writeSafeListIfChanged.
 * Cancellation uses a generation counter: requestCancellation increments it and upsertActive
 * compares against it, so an upload still in progress cannot overwrite a cancel.
 */
package space.pritezo.desktop

import java.nio.file.Path

import space.pritezo.app.data.SecretAwareInputSafety
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.data.VisualAttachmentUploadState
import space.pritezo.app.data.VisualAttachmentUploadStore
import space.pritezo.app.data.cannotAcceptVisualUploadCancellation
import space.pritezo.app.data.isTerminalOrCancelRequestedVisualUploadState

/**
 * File-backed visual attachment upload store. Display names, titles and message texts are
 * redacted through [SecretAwareInputSafety] both when records are read and when they are written.
 */
class DesktopFileVisualAttachmentUploadStore(
    private val file: Path,
) : VisualAttachmentUploadStore {
    override fun upsert(record: VisualAttachmentUploadRecord) = synchronized(this) {
        val safeRecord = record.sanitize()
        val records = allRecords()
        // The replaced record moves to the end of the list, and a record with a new key is simply
        // appended.
        writeSafeListIfChanged(file, VisualAttachmentUploadRecord.serializer(), records, records.filterNot { it.accountId == safeRecord.accountId && it.localUploadId == safeRecord.localUploadId } + safeRecord)
    }

    override fun upsertActive(
        record: VisualAttachmentUploadRecord,
        expectedCancellationGeneration: Long,
    ): Boolean = synchronized(this) {
        val records = allRecords()
        val current = records.firstOrNull { it.accountId == record.accountId && it.localUploadId == record.localUploadId }
        // Rejects the write if a cancellation happened after the caller read the generation, or if
        // the stored state is terminal or cancel-requested. For example, if the caller expects 0
        // but requestCancellation has raised it to 1, the method returns false. A record that is
        // not stored yet is written as new.
        if (
            current != null &&
            (
                current.cancellationGeneration != expectedCancellationGeneration ||
                    current.state.isTerminalOrCancelRequestedVisualUploadState()
                )
        ) return@synchronized false
        val safeRecord = record.sanitize()
        writeSafeListIfChanged(
            file,
            VisualAttachmentUploadRecord.serializer(),
            records,
            records.filterNot { it.accountId == safeRecord.accountId && it.localUploadId == safeRecord.localUploadId } + safeRecord,
        )
        true
    }

    override fun requestCancellation(
        accountId: String,
        localUploadId: String,
        updatedAtEpochMillis: Long,
    ): VisualAttachmentUploadRecord? = synchronized(this) {
        val records = allRecords()
        // Returns null both when no record matches and when the current state cannot accept
        // cancellation.
        val current = records.firstOrNull { it.accountId == accountId && it.localUploadId == localUploadId }
            ?.takeUnless { it.state.cannotAcceptVisualUploadCancellation() }
            ?: return@synchronized null
        // Without a backend attachment there is nothing remote to cancel, so the upload is canceled outright.
        val canceled = current.copy(
            state = if (current.backendAttachmentId == null) {
                VisualAttachmentUploadState.Canceled
            } else {
                VisualAttachmentUploadState.CancelRequested
            },
            updatedAtEpochMillis = updatedAtEpochMillis,
            cancellationGeneration = current.cancellationGeneration + 1L,
            cancellationRequested = true,
        )
        writeSafeListIfChanged(
            file,
            VisualAttachmentUploadRecord.serializer(),
            records,
            records.filterNot { it.accountId == accountId && it.localUploadId == localUploadId } + canceled,
        )
        canceled
    }

    override fun replaceWithAcceptedLocalCleanup(
        records: List<VisualAttachmentUploadRecord>,
    ) = synchronized(this) {
        // Every replacement must already be AcceptedLocalCleanupPending. Otherwise require throws
        // IllegalArgumentException before the file is read or written.
        require(records.all { it.state == VisualAttachmentUploadState.AcceptedLocalCleanupPending })
        // Any stored record with one of these keys is dropped. Duplicate keys within the input are
        // all appended.
        val replacementIds = records.mapTo(mutableSetOf()) { it.accountId to it.localUploadId }
        val safeReplacements = records.map { it.sanitize() }
        val current = allRecords()
        writeSafeListIfChanged(
            file,
            VisualAttachmentUploadRecord.serializer(),
            current,
            current.filterNot { (it.accountId to it.localUploadId) in replacementIds } + safeReplacements,
        )
    }

    /**
     * Only Canceled and Failed records are left out, so CancelRequested and
     * AcceptedLocalCleanupPending records still count as pending.
     */
    override fun pending(): List<VisualAttachmentUploadRecord> = synchronized(this) {
        allRecords().filterNot {
            it.state == VisualAttachmentUploadState.Canceled || it.state == VisualAttachmentUploadState.Failed
        }
    }

    override fun get(accountId: String, localUploadId: String): VisualAttachmentUploadRecord? = synchronized(this) {
        allRecords().firstOrNull { it.accountId == accountId && it.localUploadId == localUploadId }
    }

    override fun remove(accountId: String, localUploadId: String) = synchronized(this) {
        val records = allRecords()
        // Removing a key that is not present leaves the list unchanged.
        writeSafeListIfChanged(file, VisualAttachmentUploadRecord.serializer(), records, records.filterNot { it.accountId == accountId && it.localUploadId == localUploadId })
    }

    /**
     * Sanitizing on read means records already in the file come back redacted even if they were
     * stored unredacted.
     */
    private fun allRecords(): List<VisualAttachmentUploadRecord> =
        readSafeList(file, VisualAttachmentUploadRecord.serializer()).map { it.sanitize() }

    private fun VisualAttachmentUploadRecord.sanitize(): VisualAttachmentUploadRecord = copy(
        displayName = displayName?.let(SecretAwareInputSafety::project),
        title = title?.let(SecretAwareInputSafety::project),
        messageText = messageText?.let(SecretAwareInputSafety::project),
    )
}
