package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import space.pritezo.app.api.VisualArtifactUploadBody

class VisualAttachmentRepository(
    private val visualUploadStore: VisualAttachmentUploadStore,
) {
    // Serialises visual attachment submissions behind a mutex.
    private inner class VisualAttachmentSubmissionCoordinator {
        private val submissionMutex = Mutex()

        suspend fun submitVisualAttachmentRecord(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
            stagedHiddenValues: List<StagedHiddenValue> = emptyList(),
            onAccepted: (AcceptedMessageReference?) -> Unit = {},
            requireRetainedRecord: Boolean = visualUploadStore.get(record.accountId, record.localUploadId) != null,
        ): VisualAttachmentUploadRecord = submissionMutex.withLock {
            submitVisualAttachmentRecordLocked(
                record = record,
                body = body,
                stagedHiddenValues = stagedHiddenValues,
                onAccepted = onAccepted,
                requireRetainedRecord = requireRetainedRecord,
            )
        }

        suspend fun submitVisualAttachmentRecordLocked(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
            stagedHiddenValues: List<StagedHiddenValue>,
            onAccepted: (AcceptedMessageReference?) -> Unit,
            requireRetainedRecord: Boolean,
        ): VisualAttachmentUploadRecord {
            requireVisualUploadActive(!requireRetainedRecord || recordIsStillActive(record))
            var current = record
            // Captured once so that later steps can detect a cancellation that happened during
            // this submission.
            val expectedCancellationGeneration = record.cancellationGeneration
            // Cleared once the outcome has been handled, so interrupted submissions are released only once.
            var releaseOnFailure = true
            var messageMayHaveReachedServer = record.state == VisualAttachmentUploadState.MessageSubmitting
            try {
                try {
                    val preparedAttachment = prepareRemoteAttachment(
                        record = current,
                        body = body,
                        expectedCancellationGeneration = expectedCancellationGeneration,
                    )
                    current = preparedAttachment.record
                    // Re-read after preparation, because preparing may have moved the record into
                    // MessageSubmitting.
                    messageMayHaveReachedServer = current.state == VisualAttachmentUploadState.MessageSubmitting
                    current = submitPreparedAttachmentMessage(
                        preparedAttachment = preparedAttachment,
                        stagedHiddenValues = stagedHiddenValues,
                        expectedCancellationGeneration = expectedCancellationGeneration,
                        onAccepted = onAccepted,
                    )
                    releaseOnFailure = false
                    return current
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Cleared before handling so that an exception thrown by the handler does not
                    // also release the submission.
                    releaseOnFailure = false
                    val checkpointFailure = error as? RemoteAttachmentCheckpointException
                    // A checkpoint failure carries the record as it was after preparation, which
                    // is newer than current.
                    current = checkpointFailure?.prepared?.record ?: current
                    handleVisualAttachmentSubmissionFailure(
                        current = current,
                        expectedCancellationGeneration = expectedCancellationGeneration,
                        error = checkpointFailure?.failure ?: error,
                        messageWasAlreadyUncertain = messageMayHaveReachedServer,
                    )
                }
            } catch (error: Throwable) {
                if (releaseOnFailure) {
                    // The coroutine may already be cancelled, so the release must run without
                    // being cancelled itself.
                    withContext(NonCancellable) {
                        releaseInterruptedSubmission(current, expectedCancellationGeneration)
                    }
                }
                throw error
            }
        }

    }
}
