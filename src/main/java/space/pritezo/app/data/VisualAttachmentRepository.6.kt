package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper

class VisualAttachmentRepository(
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val errorMapper: ApiErrorMapper,
    private val onVisualAttachmentStateChanged: (suspend (VisualAttachmentUploadRecord) -> Unit),
) {
    /**
     * Keyed by localUploadId in insertion order; a later record with the same id replaces the
     * earlier one.
     */
    private val acceptedLocalCleanupFence = linkedMapOf<String, VisualAttachmentUploadRecord>()
    private val submissionCoordinator = VisualAttachmentSubmissionCoordinator()

    private fun rememberAcceptedLocalCleanup(records: List<VisualAttachmentUploadRecord>) {
        // This throws before the fence is touched if any record is not cleanup-pending.
        require(records.all { it.state == VisualAttachmentUploadState.AcceptedLocalCleanupPending })

        records.forEach { record ->
            acceptedLocalCleanupFence[record.localUploadId] = record
        }
        // Persisting is best-effort; the in-memory fence already holds the records.
        try {
            visualUploadStore.replaceWithAcceptedLocalCleanup(records)
        } catch (e: Exception) {
        }
    }

    private suspend fun publishAcceptedLocalCleanupState(records: List<VisualAttachmentUploadRecord>) {
        records.forEach { record ->
            try {
                onVisualAttachmentStateChanged(record)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
        }
    }

    private fun cleanupAcceptedLocalRecord(record: VisualAttachmentUploadRecord) {
        // The record is fenced as cleanup-pending before deleting, so if the file delete or store
        // removal throws, it stays in the fence.
        val acceptedRecord = record.copy(state = VisualAttachmentUploadState.AcceptedLocalCleanupPending)
        acceptedLocalCleanupFence[acceptedRecord.localUploadId] = acceptedRecord
        // The fence entry is only dropped once the file and the stored record are gone.
        try {
            visualFileReader.deletePreparedFile(acceptedRecord.preparedFilePath)
            visualUploadStore.remove(acceptedRecord.accountId, acceptedRecord.localUploadId)
            acceptedLocalCleanupFence.remove(acceptedRecord.localUploadId)
        } catch (e: Exception) {
        }
    }

    private suspend fun persistUploadRecord(record: VisualAttachmentUploadRecord) {
        // The store is written first; if upsert throws, the listener is not called.
        visualUploadStore.upsert(record)
        onVisualAttachmentStateChanged(record)
    }

    private suspend fun refreshAfterAcceptedAttachmentMessage(sessionId: String) {
        val state = try {
            session.loadState(sessionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return
        }
        try {
            session.setCurrentState(state)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
        }
    }

    private fun sendSessionMessageWithAttachmentCallback0(it: AcceptedMessageReference) {
    }

    private fun sendSessionMessageWithAttachmentCallback1(it: AcceptedMessageReference) {
    }

    private fun sendSessionMessageWithAttachmentsCallback0(it: AcceptedMessageReference) {
    }

    private inner class VisualAttachmentReplayCoordinator {
        suspend fun replayVisualAttachmentBatch(records: List<VisualAttachmentUploadRecord>): VisualReplayDisposition {
            if (records.size == 1) {
                return replayVisualAttachmentRecord(records.first())
            }
            // If any record in the batch is being cancelled, each record is replayed on its own
            // instead of submitting the batch, and the batch always reports Continue.
            if (records.any { it.state == VisualAttachmentUploadState.CancelRequested || it.cancellationRequested }) {
                records.forEach { replayVisualAttachmentRecord(it) }
                return VisualReplayDisposition.Continue
            }
            return try {
                val accepted = submissionCoordinator.submitVisualAttachmentRecordsLocked(
                    records,
                    emptyList(),
                    { },
                )
                accepted.forEach(::cleanupAcceptedLocalRecord)
                VisualReplayDisposition.Continue
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val mapped = error.toApiError(errorMapper)
                // Only temporary or network failures stop the replay; any other mapped error lets
                // replay move on to later work.
                if (mapped !is ApiError.TemporaryFailure && mapped !is ApiError.NetworkFailure) {
                    VisualReplayDisposition.Continue
                } else {
                    VisualReplayDisposition.StopForConnectivity
                }
            }
        }
    }
}
