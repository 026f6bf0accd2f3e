package space.pritezo.app.data

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper

class VisualAttachmentRepository(
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val errorMapper: ApiErrorMapper,
) {
    inner class VisualAttachmentSubmissionCoordinator {
        suspend fun handleBatchSubmissionFailure(
            error: Exception,
            records: List<VisualAttachmentUploadRecord>,
            prepared: List<PreparedRemoteAttachment>,
            messageAccepted: Boolean,
            messageSubmissionMayBeAccepted: Boolean,
        ): Nothing {
            val checkpointFailure = (error as? RemoteAttachmentCheckpointException)
            // A checkpoint failure carries attachments prepared after the caller's list was built;
            // both are merged so none is left out of cleanup.
            val exactPrepared = checkpointFailure?.prepared?.let { prepared + it } ?: prepared
            val failure = checkpointFailure?.failure ?: error
            // An owner mismatch skips per-record settlement: every prepared record is marked for
            // local cleanup, cleaned at once, and the unwrapped failure is rethrown.
            if (failure is AcceptedMessageOwnerMismatchException) {
                val localCleanup = exactPrepared.map { prepared ->
                    prepared.record.copy(
                        state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                        updatedAtMillis = currentEpochMillis(),
                    )
                }
                rememberAcceptedLocalCleanup(localCleanup)
                localCleanup.forEach { cleanupAcceptedLocalRecord(it) }
                throw failure
            }
            // Once the message is accepted, only local cleanup is remembered, and its records are
            // neither settled nor cleaned up remotely here.
            if (messageAccepted) {
                val localCleanup = exactPrepared.map { prepared ->
                    prepared.record.copy(
                        state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                        updatedAtMillis = currentEpochMillis(),
                    )
                }
                rememberAcceptedLocalCleanup(localCleanup)
            } else {
                settleFailedVisualAttachmentBatch(
                    error = failure,
                    records = records,
                    prepared = exactPrepared,
                    messageSubmissionMayBeAccepted = messageSubmissionMayBeAccepted,
                )
            }
            // Every path ends by throwing the unwrapped failure, never the checkpoint wrapper.
            throw failure
        }

        suspend fun settleFailedVisualAttachmentBatch(
            error: Exception,
            records: List<VisualAttachmentUploadRecord>,
            prepared: List<PreparedRemoteAttachment>,
            messageSubmissionMayBeAccepted: Boolean,
        ) {
            val mapped = error.toApiError(errorMapper)
            // Only temporary and network failures count as retryable.
            val retryable = mapped is ApiError.TemporaryFailure || mapped is ApiError.NetworkFailure
            records.forEach { input ->
                settleFailedVisualAttachmentRecord(
                    input = input,
                    prepared = prepared,
                    mapped = mapped,
                    retryable = retryable,
                    messageSubmissionMayBeAccepted = messageSubmissionMayBeAccepted,
                )
            }
        }

        suspend fun settleFailedVisualAttachmentRecord(
            input: VisualAttachmentUploadRecord,
            prepared: List<PreparedRemoteAttachment>,
            mapped: ApiError,
            retryable: Boolean,
            messageSubmissionMayBeAccepted: Boolean,
        ) {
            val current = visualUploadStore.get(input.accountId, input.localUploadId)
            // A stored record that is no longer active is left alone; a record missing from the
            // store is still settled.
            if (current != null && !recordIsStillActive(input)) return
            val preparedRecord = prepared.firstOrNull {
                it.record.accountId == input.accountId && it.record.localUploadId == input.localUploadId
            }?.record
            val noRetry = !messageSubmissionMayBeAccepted && !retryable
            // Remote attachments are only cleaned up when the record will not be retried or submitted.
            val remoteCleanupSucceeded = if (noRetry && preparedRecord != null) {
                cleanupRemoteAttachment(preparedRecord)
            } else {
                true
            }
            val base = preparedRecord ?: input
            // Remote references are dropped only when no retry follows and remote cleanup
            // succeeded or was not needed.
            val retainRemoteReferences = !(noRetry && remoteCleanupSucceeded)
            val failed = base.copy(
                visualArtifactId = base.visualArtifactId.takeIf { retainRemoteReferences },
                sessionAttachmentId = base.sessionAttachmentId.takeIf { retainRemoteReferences },
                state = when {
                    // Order matters: possible acceptance outranks everything, and a failed cleanup
                    // gives CleanupPending only with a backend id, otherwise Failed.
                    messageSubmissionMayBeAccepted -> VisualAttachmentUploadState.MessageSubmitting
                    noRetry && !remoteCleanupSucceeded && base.backendAttachmentId != null -> VisualAttachmentUploadState.CleanupPending
                    retryable -> VisualAttachmentUploadState.RetryWaiting
                    else -> VisualAttachmentUploadState.Failed
                },
                attemptCount = base.attemptCount + 1,
                lastErrorCode = if (noRetry && !remoteCleanupSucceeded) "batch_cleanup_pending" else mapped::class.simpleName,
                updatedAtMillis = currentEpochMillis(),
            )
            persistActiveUploadRecord(failed, base.cancellationGeneration)
        }

    }
}
