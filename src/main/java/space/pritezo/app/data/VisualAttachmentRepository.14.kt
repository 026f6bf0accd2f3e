package space.pritezo.app.data

import space.pritezo.app.api.SendSessionMessageRequestDto
import space.pritezo.app.api.SessionApi

class VisualAttachmentRepository(
    private val sessionApi: SessionApi,
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val onVisualAttachmentStateChanged: suspend (VisualAttachmentUploadRecord) -> Unit,
    private val secretShareStore: SecretShareStore,
) {

    /**
     * Submits prepared attachment messages, settles uploads cancelled after the remote
     * attachment was created, and persists active upload records.
     */
    private inner class VisualAttachmentSubmissionCoordinator {

        suspend fun submitPreparedAttachmentMessage(
            prepared: PreparedRemoteAttachment,
            stagedHiddenValues: List<StagedHiddenValue>,
            expectedCancellationGeneration: Long,
            onAccepted: (AcceptedMessageReference) -> Unit,
        ): VisualAttachmentUploadRecord {
            var current = prepared.record.copy(
                state = VisualAttachmentUploadState.MessageSubmitting,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            // The record is stored as MessageSubmitting only if the store accepts it at the
            // expected cancellation generation; the message is sent only after that check.
            requireVisualUploadActive(persistActiveUploadRecord(current, expectedCancellationGeneration))
            val sessionId = requiredVisualUploadValue(current.sessionId, "missing_session_id")
            val response = sessionApi.sendSessionMessage(
                SendSessionMessageRequestDto(
                    sessionId = sessionId,
                    messageText = prepared.messageText,
                    secretIngressNotice = SecretAwareInputSafety.ingressNotice(
                        current.secretIngressHiddenValueCount,
                        stagedHiddenValues.isNotEmpty(),
                    ),
                    attachmentIds = listOf(prepared.attachmentId),
                    attachmentReferences = listOf(prepared.reference),
                    hiddenValues = stagedHiddenValues.map { it.dto }.takeIf { it.isNotEmpty() },
                ),
                current.messageIdempotencyKey,
            )
            // Ownership is checked before any local state records the message as accepted.
            requireAcceptedMessageOwner(response, sessionId)
            current = current.copy(
                state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            // The pending cleanup is remembered before the session and listeners see the message.
            rememberAcceptedLocalCleanup(listOf(current))
            val acceptedMessage = response.message.toDomain()
            session.recordAcceptedMessage(sessionId, acceptedMessage)
            stagedHiddenValues.forEach { staged ->
                // Storing a share is best effort; a failure must not fail the accepted message.
                runCatching {
                    // Shares are keyed by the server-assigned message id and each value's ordinal.
                    secretShareStore.put(response.message.messageId, staged.dto.ordinal, staged.shareB64)
                }
            }
            try {
                onAccepted(acceptedMessage.toAcceptedMessageReference())
            } catch (_: Exception) {
                // A failing listener does not undo the accepted submission.
            }
            publishAcceptedLocalCleanupState(listOf(current))
            return current
        }

        suspend fun settleCanceledUploadAfterRemoteCreation(record: VisualAttachmentUploadRecord) {
            val cancellation = visualUploadStore.get(record.accountId, record.localUploadId)
            // Without a stored record, the cancel is built from the given one with its generation
            // raised by one. The given record's session, artifact and attachment ids override the
            // stored values.
            val cleanupRecord = (
                cancellation ?: record.copy(
                    cancellationGeneration = record.cancellationGeneration + 1L,
                    cancelRequested = true,
                )
                ).copy(
                sessionId = record.sessionId,
                visualArtifactId = record.visualArtifactId,
                state = VisualAttachmentUploadState.CancelRequested,
                updatedAtEpochMillis = currentEpochMillis(),
                sessionAttachmentId = record.sessionAttachmentId,
                cancelRequested = true,
            )
            // CancelRequested is persisted before the remote cleanup call is made.
            persistUploadRecord(cleanupRecord)
            val cleaned = cleanupRemoteAttachment(cleanupRecord)
            val terminal = cleanupRecord.copy(
                state = if (cleaned) VisualAttachmentUploadState.Canceled else VisualAttachmentUploadState.CleanupPending,
                errorCode = if (cleaned) null else "canceled_remote_cleanup_pending",
                updatedAtEpochMillis = currentEpochMillis(),
            )
            persistUploadRecord(terminal)
            // The prepared file is kept while cleanup is still pending.
            if (cleaned) {
                visualFileReader.deletePreparedFile(terminal.preparedFilePath)
            }
        }

        suspend fun persistActiveUploadRecord(
            record: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
        ): Boolean {
            val persisted = visualUploadStore.upsertActive(record, expectedCancellationGeneration)
            // Listeners hear only about records the store accepted.
            if (persisted) {
                onVisualAttachmentStateChanged(record)
            }
            return persisted
        }
    }
}
