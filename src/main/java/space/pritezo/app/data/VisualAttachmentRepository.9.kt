package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.SendSessionMessageRequestDto
import space.pritezo.app.api.SessionApi

class VisualAttachmentRepository(
    private val sessionApi: SessionApi,
    private val session: VisualAttachmentSessionPort,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val secretShareStore: SecretShareStore,
) {

    private inner class VisualAttachmentSubmissionCoordinator {

        suspend fun submitVisualAttachmentRecordsLocked(
            records: List<VisualAttachmentUploadRecord>,
            stagedHiddenValues: List<StagedHiddenValue>,
            onAccepted: (AcceptedMessageReference) -> Unit,
            requireRetainedRecords: Boolean,
        ): List<VisualAttachmentUploadRecord> {
            // When retained records are required, every record must still be active before any
            // work starts.
            requireVisualUploadActive(!requireRetainedRecords || records.all { recordIsStillActive(it) })
            val prepared = mutableListOf<PreparedRemoteAttachment>()
            var messageAccepted = false
            // True once any record may already have been handed to the server as a message.
            var mayHaveReachedServer = records.any { it.state == VisualAttachmentUploadState.MessageSubmitting }
            var submissionStarted = false
            try {
                for (record in records) {
                    val retained = retainedSubmissionRecord(record)
                    mayHaveReachedServer = mayHaveReachedServer ||
                        retained.state == VisualAttachmentUploadState.MessageSubmitting
                    // Only records without a backend attachment id need their prepared file body
                    // read.
                    val body = if (retained.backendAttachmentId == null) {
                        visualFileReader.uploadBody(retained.preparedFilePath)
                    } else {
                        null
                    }
                    val preparedItem = prepareRemoteAttachment(retained, body, retained.cancellationGeneration)
                    prepared += preparedItem
                    mayHaveReachedServer = mayHaveReachedServer ||
                        preparedItem.record.state == VisualAttachmentUploadState.MessageSubmitting
                }
                // An empty records list throws here and goes to the failure handler. All records
                // must share the first record's session.
                val sessionId = requiredVisualUploadValue(prepared.first().record.sessionId, "missing_session_id")
                require(prepared.all { it.record.sessionId == sessionId }) { "attachment_batch_session_mismatch" }
                // Every record is persisted as MessageSubmitting before the send, so an
                // interrupted send is later seen as possibly delivered. A failed persist aborts
                // before anything is sent.
                prepared.forEachIndexed { index, preparedItem ->
                    val submitting = preparedItem.record.copy(
                        state = VisualAttachmentUploadState.MessageSubmitting,
                        updatedAtMillis = currentEpochMillis(),
                    )
                    requireVisualUploadActive(persistActiveUploadRecord(submitting, submitting.cancellationGeneration))
                    prepared[index] = preparedItem.copy(record = submitting)
                }
                val messageText = prepared.first().messageText
                // Set just before the send: from here on any failure except a definitive rejection
                // is treated as possibly having reached the server.
                submissionStarted = true
                val hiddenValues = stagedHiddenValues.map { it.dto }
                val response = sessionApi.sendSessionMessage(
                    SendSessionMessageRequestDto(
                        sessionId = sessionId,
                        text = messageText,
                        secretAwareIngressNotice = SecretAwareInputSafety.ingressNotice(
                            prepared.maxOf { it.record.secretIngressHiddenValueCount },
                            stagedHiddenValues.isNotEmpty(),
                        ),
                        attachmentIds = prepared.map { it.attachmentId },
                        attachmentReferences = prepared.map { it.reference },
                        hiddenValues = hiddenValues.takeIf { it.isNotEmpty() },
                    ),
                    prepared.first().record.messageIdempotencyKey,
                )
                requireAcceptedMessageOwner(response, sessionId)
                // Set only after the response is confirmed to belong to this session.
                messageAccepted = true
                val accepted = prepared.map { preparedItem ->
                    preparedItem.record.copy(
                        state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                        updatedAtMillis = currentEpochMillis(),
                    )
                }
                rememberAcceptedLocalCleanup(accepted)
                val acceptedMessage = response.message.toDomain()
                session.recordAcceptedMessage(sessionId, acceptedMessage)
                stagedHiddenValues.forEach { staged ->
                    runCatching {
                        secretShareStore.put(response.message.messageId, staged.dto.ordinal, staged.shareB64)
                    }
                }
                // Callback exceptions are swallowed so the accepted records still get their
                // cleanup state published.
                try {
                    onAccepted(acceptedMessage.toAcceptedMessageReference())
                } catch (_: Exception) {
                }
                publishAcceptedLocalCleanupState(accepted)
                return accepted
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val submissionStartedWithoutDefinitiveRejection =
                    submissionStarted && !isDefinitiveMessageRejection(error)
                handleBatchSubmissionFailure(
                    error,
                    records,
                    prepared,
                    messageAccepted,
                    mayHaveReachedServer || submissionStartedWithoutDefinitiveRejection,
                )
            }
        }
    }
}
