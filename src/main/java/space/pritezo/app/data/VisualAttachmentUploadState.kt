/*
 * Lists the lifecycle states of one visual attachment upload, and marks them serializable so
 * stored states can be encoded.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable

@Serializable
 enum class VisualAttachmentUploadState {
    Staged,
    ReadyToUpload,
    Uploading,
    Uploaded,
    MessagePending,
    MessageSubmitting,
    RetryWaiting,
    CancelRequested,
    Canceled,
    CleanupPending,
    AcceptedLocalCleanupPending,
    Failed,
}
