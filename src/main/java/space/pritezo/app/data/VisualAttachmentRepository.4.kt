package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper

class VisualAttachmentRepository(
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val errorMapper: ApiErrorMapper,
    private val onVisualAttachmentRetryQueued: (VisualAttachmentUploadRecord) -> Unit,
    private val secretCustodyClientCryptography: SecretCustodyClientCryptography,
    private val submissionCoordinator: VisualAttachmentSubmissionCoordinator,
) {
    suspend fun sendSessionMessageWithAttachments(
        text: String,
        records: List<VisualAttachmentUploadRecord>,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): List<VisualAttachmentUploadRecord> {
        // Returns before the Loading state is set, so an empty call leaves the screen untouched.
        if (records.isEmpty()) return emptyList()
        session.setCurrentState(AgentSessionScreenState.Loading)
        val projection = SecretAwareInputSafety.projectWithNotice(text)
        val stagedHiddenValues = SecretCustodyClientEncryption.stage(
            hiddenValues = projection.hiddenValues,
            cryptography = secretCustodyClientCryptography,
        )
        // Every record shares the first record's idempotency key so the batch goes out as one
        // message.
        val sharedMessageKey = records.first().messageIdempotencyKey
        val normalized = records.map { record ->
            if (record.state == VisualAttachmentUploadState.MessageSubmitting) {
                /**
                 * Records already submitting keep their key, text and state, so a resubmission
                 * repeats the same message.
                 */
                return@map record
            }
            record.copy(
                messageIdempotencyKey = sharedMessageKey,
                messageText = projection.safeText.ifBlank { defaultMessageText(record) },
                hiddenValueCount = projection.hiddenValueCount,
                state = VisualAttachmentUploadState.ReadyToUpload,
            )
        }
        return try {
            val sent = submissionCoordinator.submitVisualAttachmentRecords(
                records = normalized,
                stagedHiddenValues = stagedHiddenValues,
                onAccepted = onAccepted,
            )
            refreshAfterAcceptedAttachmentMessage(sent.first().sessionId)
            sent.forEach { record -> cleanupAcceptedLocalRecord(record) }
            emptyList()
        } catch (exception: CancellationException) {
            // Coroutine cancellation is rethrown before the generic handler, so it is never mapped
            // to an error or queued for retry.
            throw exception
        } catch (_: VisualAttachmentUploadCanceledException) {
            session.setCurrentState(session.loadState(normalized.first().sessionId))
            // A canceled upload reloads the session state and returns nothing for retry.
            emptyList()
        } catch (exception: Exception) {
            val mapped = exception.toApiError(errorMapper)
            // Records still pending in the store are queued for retry when the failure is
            // transient or the message had already been submitting.
            val queued = normalized.mapNotNull { input ->
                visualUploadStore.pending().firstOrNull { persisted ->
                    persisted.accountId == input.accountId &&
                        persisted.localUploadId == input.localUploadId &&
                        (
                            mapped is ApiError.TemporaryFailure ||
                                mapped is ApiError.NetworkFailure ||
                                persisted.state == VisualAttachmentUploadState.MessageSubmitting
                            )
                }?.also(onVisualAttachmentRetryQueued)
            }
            session.setCurrentState(mapped.toAgentSessionScreenState())
            queued
        }
    }

    /**
     * Replay runs inside the coordinator's submission lock.
     */
    suspend fun replayPendingVisualAttachmentUploads(): Boolean = submissionCoordinator.withSubmissionLock {
        replayPendingVisualAttachmentUploadsLocked()
    }
}
