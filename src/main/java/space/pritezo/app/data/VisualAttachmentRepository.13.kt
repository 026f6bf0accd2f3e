package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.TaskAttachmentRefDto
import space.pritezo.app.api.VisualArtifactApi
import space.pritezo.app.api.VisualArtifactUploadBody

class VisualAttachmentRepository(
    private val visualApi: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
) {
    private inner class VisualAttachmentSubmissionCoordinator {
        suspend fun prepareRemoteAttachment(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
            expectedCancellationGeneration: Long,
        ): PreparedRemoteAttachment=
                retainedSubmissionRecord(record).let { retained ->
                    requireVisualUploadActive(persistActiveUploadRecord(retained, expectedCancellationGeneration))
                    val targetSessionId =
                            requiredVisualUploadValue(retained.sessionId, "missing_session_id")
                    requireVisualUploadActive(recordIsStillActive(retained))
                    // A null or blank message falls back to the record's default text.
                    val messageText = retained.messageText.takeUnless(String?::isNullOrBlank) ?: retained.defaultMessageText()
                    val submissionState =
                            if (retained.state == VisualAttachmentUploadState.MessageSubmitting) {
                                retained.state
                            } else {
                                VisualAttachmentUploadState.Uploading
                            }
                    val submitted = retained.copy(
                        messageText = messageText,
                        state = submissionState,
                        lastError = null,
                        nextAttemptAtEpochMillis = currentEpochMillis(),
                        sessionId = targetSessionId,
                    )
                    requireVisualUploadActive(persistActiveUploadRecord(submitted, expectedCancellationGeneration))
                    val upload = uploadRemoteAttachment(submitted, body)
                    val reference = upload.reference ?: submitted.remoteAttachmentReference
                    val stored = submitted.copy(
                        state = if (submissionState == VisualAttachmentUploadState.MessageSubmitting) {
                            retained.state
                        } else {
                            VisualAttachmentUploadState.MessagePending
                        },
                        nextAttemptAtEpochMillis = currentEpochMillis(),
                        visualArtifactId = upload.visualArtifactId ?: submitted.visualArtifactId,
                        remoteAttachmentReference = reference,
                        sessionAttachmentId = upload.sessionAttachmentId ?: submitted.sessionAttachmentId,
                    )
                    // Built before the checkpoint so a failed save can still carry it; missing ids
                    // or references fail here, before anything is saved.
                    val prepared = PreparedRemoteAttachment(
                        record = stored,
                        messageText = messageText,
                        backendAttachmentId = requiredVisualUploadValue(stored.backendAttachmentId, "missing_attachment_id"),
                        reference = requiredVisualUploadValue(stored.remoteAttachmentReference, "missing_attachment_reference"),
                    )
                    // Coroutine cancellation is rethrown unchanged; any other save failure is
                    // wrapped with the prepared attachment, because the remote upload has already
                    // succeeded and the caller still needs its id and reference.
                    val checkpointPersisted = try {
                        persistActiveUploadRecord(stored, expectedCancellationGeneration)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        throw RemoteAttachmentCheckpointException(prepared, error)
                    }
                    // The upload was canceled meanwhile; clean up an attachment this call created remotely.
                    if (!checkpointPersisted) {
                        // Only an attachment created by this call is cleaned up; a reused one is
                        // left as it is.
                        if (upload.created) {
                            settleCanceledUploadAfterRemoteCreation(stored)
                        }
                        // Ends the call through the same cancellation check as the earlier steps.
                        requireVisualUploadActive(false)
                    }
                    prepared
            }

        suspend fun uploadRemoteAttachment(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
        ): RemoteAttachmentUpload {
            // A record that already has a backend attachment id is not uploaded again; the stored
            // reference is reused and the result reports created as false, so a later cancellation
            // never deletes that attachment.
            if (record.backendAttachmentId != null) {
                return RemoteAttachmentUpload(
                    reference = requiredVisualUploadValue(record.remoteAttachmentReference, "missing_attachment_reference"),
                )
            }
            val sessionId = requiredVisualUploadValue(record.sessionId, "missing_session_id")
            return if (record.isVisualAttachment) {
                val artifact = visualApi.uploadVisualArtifact(
                    sessionId = sessionId,
                    request = record.toUploadRequest(sessionId),
                    body = requiredVisualUploadValue(body, "prepared_file_missing"),
                ).artifact
                // The server must return the artifact under the session it was uploaded to, or the
                // upload is rejected.
                if (artifact.sessionId != sessionId) {
                    throw AttachmentUploadOwnerMismatchException()
                }
                RemoteAttachmentUpload(
                    reference = artifact.toTaskAttachmentRef(),
                    visualArtifactId = artifact.visualArtifactId,
                )
            } else {
                val attachment = sessionAttachmentApi.uploadSessionAttachment(
                    sessionId = sessionId,
                    request = record.toSessionAttachmentUploadRequest(sessionId),
                    body = requiredVisualUploadValue(body, "prepared_file_missing"),
                ).attachment
                // Same session ownership check for plain session attachments.
                if (attachment.sessionId != sessionId) {
                    throw AttachmentUploadOwnerMismatchException()
                }
                RemoteAttachmentUpload(
                    reference = attachment.toTaskAttachmentRef(),
                    sessionAttachmentId = attachment.sessionAttachmentId,
                )
            }
        }

    }

    private data class PreparedRemoteAttachment(
        val record: VisualAttachmentUploadRecord,
        val messageText: String,
        val backendAttachmentId: String,
        val reference: TaskAttachmentRefDto,
    )

    /**
     * Wraps a failed checkpoint save together with the already prepared remote attachment.
     */
    private class RemoteAttachmentCheckpointException(
        val prepared: PreparedRemoteAttachment,
        cause: Exception,
    ) : Exception(cause.message, cause)

    private data class RemoteAttachmentUpload(
        val visualArtifactId: String? = null,
        val sessionAttachmentId: String? = null,
        val reference: TaskAttachmentRefDto,
    ) {
        // True when this upload created a new remote artifact or attachment.
        val created: Boolean
            get() = visualArtifactId != null || sessionAttachmentId != null
    }
}
