package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper

class VisualAttachmentRepository(
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val errorMapper: ApiErrorMapper
) {
    private val submissionCoordinator = VisualAttachmentSubmissionCoordinator()

    // Retries, cancels, cleans up and resubmits stored visual attachment uploads.
    private inner class VisualAttachmentReplayCoordinator {
        suspend fun replayVisualAttachmentRecord(
            record: VisualAttachmentUploadRecord
        ): VisualReplayDisposition {
            // && binds tighter than ||, so a CleanupPending record counts as a cancellation only
            // when its cancellationRequested flag is set; otherwise it goes to plain cleanup
            // below.
            val cancellationRequested = record.state == VisualAttachmentUploadState.CancelRequested ||
                record.state == VisualAttachmentUploadState.CleanupPending &&
                record.cancellationRequested
            if (cancellationRequested) {
                replayCancellation(record)
                return VisualReplayDisposition.Continue
            }
            if (record.state == VisualAttachmentUploadState.CleanupPending) {
                replayCleanup(record)
                return VisualReplayDisposition.Continue
            }
            // The limit applies only while no backend id exists; a record the backend already
            // accepted keeps replaying at five or more attempts.
            if (
                record.attemptCount >= 5 &&
                record.backendAttachmentId == null
            ) {
                persistRetryLimitFailure(record)
                return VisualReplayDisposition.Continue
            }
            if (!submissionCoordinator.recordIsStillActive(record)) {
                return VisualReplayDisposition.Continue
            }
            return replayActiveVisualAttachment(record)
        }

        // The prepared file is deleted only after remote cleanup succeeds and the new state is
        // persisted; on failure it is kept for a later pass.
        private suspend fun replayCancellation(record: VisualAttachmentUploadRecord) {
            val cleaned = submissionCoordinator.cleanupRemoteAttachment(record)
            persistUploadRecord(
                record.copy(
                    state = if (cleaned) {
                        VisualAttachmentUploadState.Canceled
                    } else {
                        VisualAttachmentUploadState.CleanupPending
                    },
                    lastFailureMessage = if (cleaned) {
                        null
                    } else {
                        "canceled_remote_cleanup_pending"
                    },
                    updatedAtEpochMillis = currentEpochMillis()
                )
            )
            if (cleaned) {
                visualFileReader.deletePreparedFile(record.preparedFilePath)
            }
        }

        private suspend fun replayCleanup(record: VisualAttachmentUploadRecord) {
            val cleaned = submissionCoordinator.cleanupRemoteAttachment(record)
            // On failed cleanup the record is left untouched so the next replay tries again.
            if (cleaned) {
                visualUploadStore.remove(record.accountId, record.localUploadId)
                visualFileReader.deletePreparedFile(record.preparedFilePath)
            }
        }

        private suspend fun persistRetryLimitFailure(record: VisualAttachmentUploadRecord) {
            persistUploadRecord(
                record.copy(
                    state = VisualAttachmentUploadState.Failed,
                    lastFailureMessage = "visual_upload_retry_limit",
                    updatedAtEpochMillis = currentEpochMillis()
                )
            )
            visualFileReader.deletePreparedFile(record.preparedFilePath)
        }

        private suspend fun replayActiveVisualAttachment(
            record: VisualAttachmentUploadRecord
        ): VisualReplayDisposition {
            val body = readReplayUploadBody(record)
            // Checked again because reading the body suspends and the record may be canceled
            // meanwhile.
            if (!body.available || !submissionCoordinator.recordIsStillActive(record)) {
                return VisualReplayDisposition.Continue
            }

            return try {
                val sent = submissionCoordinator.submitVisualAttachmentRecordLocked(record, body.value)
                cleanupAcceptedLocalRecord(sent)
                VisualReplayDisposition.Continue
            } catch (_: VisualAttachmentUploadCanceledException) {
                VisualReplayDisposition.Continue
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // Temporary and network failures stop the whole replay; other errors move on to
                // the next record.
                when (throwable.toApiError(errorMapper)) {
                    is ApiError.TemporaryFailure,
                    is ApiError.NetworkFailure -> VisualReplayDisposition.StopForConnectivity
                    else -> VisualReplayDisposition.Continue
                }
            }
        }
    }
}
