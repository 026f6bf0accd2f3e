package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.VisualArtifactUploadBody

/**
 * This file shows one part of the VisualAttachmentRepository class. The part covers sending a visual
 * attachment as a session message, handling acceptance, and falling back to retry or error state.
 *
 * Members declared in other parts and used here:
 *
 *     private fun cleanupAcceptedLocalRecord(record: VisualAttachmentUploadRecord)
 *     private suspend fun refreshAfterAcceptedAttachmentMessage(sessionId: String)
 */
class VisualAttachmentRepository(
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val errorMapper: ApiErrorMapper,
    private val onVisualAttachmentRetryQueued: (VisualAttachmentUploadRecord) -> Unit,
    private val secretCustodyClientCryptography: SecretCustodyClientCryptography,
    private val submissionCoordinator: VisualAttachmentSubmissionCoordinator,
) {
    private suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        body: VisualArtifactUploadBody,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): VisualAttachmentUploadRecord? {
        session.setCurrentState(AgentSessionScreenState.Loading)
        try {
            val projection = SecretAwareInputSafety.projectWithNotice(text)
            val stagedHiddenValues = SecretCustodyClientEncryption.stage(
                projection.hiddenValues,
                secretCustodyClientCryptography,
            )
            // A record already in MessageSubmitting is resent unchanged, so a retry keeps its
            // original text and hidden-value count.
            val latestRecord = if (record.state == VisualAttachmentUploadState.MessageSubmitting) {
                record
            } else {
                record.copy(
                    messageText = projection.safeText.ifBlank { null } ?: defaultMessageText(record),
                    hiddenValueCount = projection.hiddenValueCount,
                )
            }
            val acceptedRecord = submissionCoordinator.submitVisualAttachmentRecord(
                record = latestRecord,
                body = body,
                stagedHiddenValues = stagedHiddenValues,
                onAccepted = onAccepted,
            )
            refreshAfterAcceptedAttachmentMessage(acceptedRecord.sessionId)
            cleanupAcceptedLocalRecord(acceptedRecord)
            // Null means nothing is left to retry.
            return null
        } catch (canceled: VisualAttachmentUploadCanceledException) {
            // A canceled upload reloads the session state instead of showing an error.
            session.setCurrentState(session.loadState(record.sessionId))
            return null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val apiError = error.toApiError(errorMapper)
            // Only a stored record for the same account and upload is returned for retry, and only
            // if it was already submitting or the error is temporary or network. Otherwise null is
            // returned and only the error state is shown.
            val pendingRecord = visualUploadStore.pending()
                .firstOrNull { entry ->
                    entry.accountId == record.accountId && entry.localUploadId == record.localUploadId &&
                        (entry.state == VisualAttachmentUploadState.MessageSubmitting ||
                            apiError is ApiError.TemporaryFailure ||
                            apiError is ApiError.NetworkFailure)
                }
            pendingRecord?.let(onVisualAttachmentRetryQueued)
            session.setCurrentState(apiError.toAgentSessionScreenState())
            return pendingRecord
        }
    }
}
