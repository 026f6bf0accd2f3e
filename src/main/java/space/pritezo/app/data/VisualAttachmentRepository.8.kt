package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VisualAttachmentRepository(
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
) {

    internal inner class VisualAttachmentReplayCoordinator {
        // A record that already has a backend attachment id needs no upload body. A missing or
        // unreadable prepared file marks that one upload record as failed.
        suspend fun readReplayUploadBody(record: VisualAttachmentUploadRecord): ReplayUploadBody {
            if (record.backendAttachmentId != null) {
                return ReplayUploadBody(deferRecord = true)
            }
            return try {
                ReplayUploadBody(uploadBody = visualFileReader.uploadBody(record.preparedFilePath), deferRecord = true)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                persistUploadRecord(record.copy(
                    state = VisualAttachmentUploadState.Failed,
                    errorCode = "prepared_file_missing",
                    updatedAtMillis = currentEpochMillis(),
                ))
                // The record was just persisted as failed, so it is not deferred for replay.
                ReplayUploadBody(deferRecord = false)
            }
        }
    }

    internal inner class VisualAttachmentSubmissionCoordinator {
        suspend fun <T> withSubmissionLock(action: suspend () -> T): T {
            // Mutex is not reentrant, so an action that submits records through this coordinator
            // suspends forever.
            return submissionMutex.withLock { action() }
        }

        // Submissions are serialised behind one mutex. By default retained records are required
        // when any of the given records is still present in the upload store.
        suspend fun submitVisualAttachmentRecords(
                records: List<VisualAttachmentUploadRecord>,
                stagedHiddenValues: List<StagedHiddenValue>,
                onAccepted: (AcceptedMessageReference) -> Unit,
                requireRetainedRecords: Boolean = records.any { visualUploadStore.get(it.accountId, it.localUploadId) != null },
        ): List<VisualAttachmentUploadRecord> {
            return submissionMutex.withLock {
                // The default for requireRetainedRecords is evaluated before the mutex is taken.
                submitVisualAttachmentRecordsLocked(records, stagedHiddenValues, onAccepted, requireRetainedRecords)
            }
        }

        /**
         * Each coordinator instance has its own mutex, so only calls on the same instance are
         * serialised.
         */
        private val submissionMutex = Mutex()
    }
}
