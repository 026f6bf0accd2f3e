package space.pritezo.app.data

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.ByteArrayVisualArtifactUploadBody
import space.pritezo.app.api.SessionApi
import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.VisualArtifactApi

class VisualAttachmentRepository(
    private val visualApi: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
    private val sessionApi: SessionApi,
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val idempotencyKeys: ClientIdempotencyKeyProvider,
    private val errorMapper: ApiErrorMapper,
    private val onVisualAttachmentRetryQueued: (VisualAttachmentUploadRecord) -> Unit,
    private val onVisualAttachmentStateChanged: suspend (VisualAttachmentUploadRecord) -> Unit,
    private val secretShareStore: SecretShareStore = SecretShareStore(),
    private val secretCustodyClientCryptography: SecretCustodyClientCryptography =
        UnavailableSecretCustodyClientCryptography,
) {
    private val replayCoordinator = VisualAttachmentReplayCoordinator()
    private val submissionCoordinator = VisualAttachmentSubmissionCoordinator()
    private val acceptedLocalCleanupFence = LinkedHashMap<String, VisualAttachmentUploadRecord>()

    private fun effectiveAccountId(): String = session.currentAccountId ?: "acct_fake"

    suspend fun sendSessionMessageWithAttachment(
        text: String,
        sessionId: String,
        attachment: PendingAttachmentUpload,
        bytes: ByteArray,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): VisualAttachmentUploadRecord? {
        val now = currentEpochMillis()
        val record =
            VisualAttachmentUploadRecord(
                accountId = effectiveAccountId(),
                localAttachmentId = attachment.idempotencyKey,
                localUri = attachment.localUri,
                localDraftId = "inline:${attachment.idempotencyKey}",
                sourceKind = attachment.sourceKind,
                displayName = attachment.displayName,
                title = attachment.title,
                mimeType = attachment.mimeType,
                byteSize = attachment.byteSize ?: bytes.size.toLong(),
                widthPx = attachment.widthPx,
                heightPx = attachment.heightPx,
                idempotencyKey = attachment.idempotencyKey,
                handoffRequestId = idempotencyKeys.nextMessageKey(),
                targetSessionId = sessionId,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
                attachmentKind = attachment.attachmentKind,
            )
        return sendSessionMessageWithAttachment(
            text,
            record,
            ByteArrayVisualArtifactUploadBody(bytes),
            onAccepted,
        )
    }

    suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): VisualAttachmentUploadRecord? {
        val retainedRecord = submissionCoordinator.retainedSubmissionRecord(record)
        val artifactBody =
            if (retainedRecord.backendAttachmentId == null) {
                try {
                    visualFileReader.uploadBody(retainedRecord.preparedFilePath)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Any read failure marks the upload Failed with "prepared_file_missing" and
                    // tells the user to re-add the file; null means nothing was sent.
                    persistUploadRecord(
                        record.copy(
                            state = VisualAttachmentUploadState.Failed,
                            errorCode = "prepared_file_missing",
                            updatedAtEpochMillis = currentEpochMillis(),
                        ),
                    )
                    session.setCurrentState(
                        AgentSessionScreenState.ServerRejected(
                            "That file can't be read anymore. Try adding it again.",
                        ),
                    )
                    return null
                }
            } else {
                null
            }
        val refreshedRecord =
            retainedRecord.copy(
                state =
                    if (retainedRecord.state == VisualAttachmentUploadState.MessageSubmitting) {
                        retainedRecord.state
                    } else {
                        VisualAttachmentUploadState.ReadyToUpload
                    },
            )
        return sendSessionMessageWithAttachment(text, refreshedRecord, artifactBody, onAccepted)
    }

}
