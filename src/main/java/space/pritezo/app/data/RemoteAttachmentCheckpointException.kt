/*
 * Carries the prepared attachment alongside the underlying failure, which also becomes the
 * exception's cause.
 */
package space.pritezo.app.data

internal class RemoteAttachmentCheckpointException(
    val prepared: PreparedRemoteAttachment,
    val failure: Exception
) : IllegalStateException("remote_attachment_checkpoint_failed", failure)
