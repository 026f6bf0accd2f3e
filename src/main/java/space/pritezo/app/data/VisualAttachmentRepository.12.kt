package space.pritezo.app.data

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper

internal class VisualAttachmentRepository(
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val errorMapper: ApiErrorMapper,
) {

    // Handles failed visual attachment submissions: decides between retry, cleanup and failure
    // and persists the resulting record state.
    private inner class VisualAttachmentSubmissionCoordinator {
        // Prefers the stored record while it still belongs to the same submitting generation.
        fun retainedSubmissionRecord(record: VisualAttachmentUploadRecord): VisualAttachmentUploadRecord =
            visualUploadStore.get(record.accountId, record.localUploadId)
                ?.takeIf {
                    it.cancellationGeneration == record.cancellationGeneration &&
                        it.state == VisualAttachmentUploadState.MessageSubmitting
                }
                ?: record

        suspend fun handleVisualAttachmentSubmissionFailure(
            current: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
            error: Exception,
            messageWasAlreadyUncertain: Boolean,
        ): Nothing {
            // Cancellation is rethrown without persisting any failure state.
            if (error is VisualAttachmentUploadCanceledException) {
                throw error
            }
            if (error is AcceptedMessageOwnerMismatchException) {
                val cleanupRecord = current.copy(
                    state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                    updatedAtEpochMillis = currentEpochMillis(),
                )
                // The cleanup intent is stored before the local cleanup runs.
                rememberAcceptedLocalCleanup(listOf(cleanupRecord))
                cleanupAcceptedLocalRecord(cleanupRecord)
                throw error
            }
            applyVisualAttachmentFailure(current, expectedCancellationGeneration, error, messageWasAlreadyUncertain)
        }

        private suspend fun applyVisualAttachmentFailure(
            record: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
            error: Exception,
            messageWasAlreadyUncertain: Boolean,
        ): Nothing {
            val current = retainedSubmissionRecord(record)
            requireVisualUploadActive(recordIsStillActive(current))
            val apiError = error.toApiError(errorMapper)
            val temporary = apiError is ApiError.TemporaryFailure || apiError is ApiError.NetworkFailure
            val messageCouldHaveBeenAccepted =
                hasUncertainMessageAcceptance(current, messageWasAlreadyUncertain, error)
            val nextAttempt = current.attemptCount + 1
            // The attempt cap applies only before the backend holds the attachment. With
            // attemptCount 3, nextAttempt is 4 and a temporary failure retries. With attemptCount
            // 4, nextAttempt is 5 and it stops. Once backendAttachmentId is set, temporary
            // failures always retry.
            val retryable = temporary &&
                (
                    current.backendAttachmentId != null ||
                        nextAttempt < 5
                    )
            // A possibly accepted message counts as scheduled, so its prepared file is kept and no
            // remote cleanup runs.
            val retryScheduled = messageCouldHaveBeenAccepted || retryable
            // Only a definitive failure of an already uploaded attachment triggers a remote cleanup.
            val cleanupResolved = if (
                !messageCouldHaveBeenAccepted &&
                !temporary &&
                current.backendAttachmentId != null
            ) {
                cleanupRemoteAttachment(current)
            } else {
                true
            }
            // Uncertain acceptance is checked first so the record stays MessageSubmitting even
            // when retries are exhausted.
            val nextState = when {
                messageCouldHaveBeenAccepted -> VisualAttachmentUploadState.MessageSubmitting
                retryScheduled -> VisualAttachmentUploadState.RetryWaiting
                !cleanupResolved -> VisualAttachmentUploadState.CleanupPending
                else -> VisualAttachmentUploadState.Failed
            }
            // A temporary error with no retry left is recorded as hitting the retry limit, not as
            // the error type.
            val failureCode = if (temporary && !retryScheduled) {
                retryLimitReason(current)
            } else {
                // simpleName is null for anonymous classes, so a generic code stands in.
                apiError::class.simpleName
                    ?: if (current.isVisualAttachment()) "visual_upload_failed" else "attachment_upload_failed"
            }
            val failed = current.copy(
                state = nextState,
                attemptCount = nextAttempt,
                lastFailureCode = failureCode,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            requireVisualUploadActive(persistActiveUploadRecord(failed, expectedCancellationGeneration))
            // The prepared file is deleted only after the failed state is persisted. It is kept
            // while a retry or remote cleanup may still need it.
            if (!retryScheduled && cleanupResolved) {
                visualFileReader.deletePreparedFile(failed.preparedFilePath)
            }
            throw error
        }

        private fun hasUncertainMessageAcceptance(
            record: VisualAttachmentUploadRecord,
            messageWasAlreadyUncertain: Boolean,
            error: Exception,
        ): Boolean {
            // Only a record still submitting can have been accepted. Any error not listed as a
            // definitive rejection leaves acceptance open.
            return record.state == VisualAttachmentUploadState.MessageSubmitting && (
                messageWasAlreadyUncertain ||
                    !isDefinitiveMessageRejection(error)
                )
        }

        private fun isDefinitiveMessageRejection(error: Exception): Boolean =
            error is ApiError.AuthRequired ||
                error is ApiError.UpgradeRequired ||
                error is ApiError.ValidationRejected ||
                error is ApiError.ServerRejected ||
                error is ApiError.LimitReached ||
                error is ApiError.NotFound
    }

}
