package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.VisualArtifactApi

class VisualAttachmentRepository(
    private val visualApi: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
    private val visualUploadStore: VisualAttachmentUploadStore,
) {
    private val acceptedLocalCleanupFence = LinkedHashMap<String, VisualAttachmentUploadRecord>()

    private inner class VisualAttachmentSubmissionCoordinator {
        fun recordIsStillActive(record: VisualAttachmentUploadRecord): Boolean {
            val stored = visualUploadStore.get(record.accountId, record.localUploadId) ?: return false
            // An accepted submission fenced for local cleanup counts as inactive even while the
            // store still holds a live-looking copy.
            if (matchesAcceptedLocalCleanupFence(record, stored)) {
                return false
            }
            // A snapshot from another cancellation generation is stale and never active, whatever
            // its state.
            return stored.cancellationGeneration == record.cancellationGeneration &&
                stored.state != VisualAttachmentUploadState.CancelRequested &&
                stored.state != VisualAttachmentUploadState.Canceled &&
                stored.state != VisualAttachmentUploadState.Failed &&
                stored.state != VisualAttachmentUploadState.AcceptedLocalCleanupPending
        }

        // True when the stored record is the same accepted submission that is fenced for local cleanup.
        private fun matchesAcceptedLocalCleanupFence(
            record: VisualAttachmentUploadRecord,
            stored: VisualAttachmentUploadRecord,
        ): Boolean {
            val accepted = acceptedLocalCleanupFence[record.localUploadId] ?: return false
            return accepted.accountId == stored.accountId &&
                accepted.cancellationGeneration == stored.cancellationGeneration &&
                accepted.messageIdempotencyKey == stored.messageIdempotencyKey
        }

        suspend fun cleanupRemoteAttachment(record: VisualAttachmentUploadRecord): Boolean {
            // Without a session id there is nothing remote to address, so cleanup reports false.
            val sessionId = record.sessionId ?: return false
            return try {
                if (record.isVisualAttachment) {
                    val artifactId = record.visualArtifactId ?: return false
                    val response = visualApi.deleteVisualArtifact(
                        sessionId,
                        artifactId,
                    )
                    // Success requires the response to echo the same artifact id with status
                    // "deleted"; any other reply or exception yields false.
                    response.artifactId == artifactId && response.deletionStatus == "deleted"
                } else {
                    val attachmentId = record.sessionAttachmentId ?: return false
                    val response = sessionAttachmentApi.deleteSessionAttachment(
                        sessionId,
                        attachmentId,
                    )
                    response.attachmentId == attachmentId && response.deletionStatus == "deleted"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }
    }
}
