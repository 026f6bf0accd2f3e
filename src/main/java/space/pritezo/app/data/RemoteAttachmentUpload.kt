/*
 * Outcome of a remote attachment upload, with every field optional.
 */
package space.pritezo.app.data

import space.pritezo.app.api.TaskAttachmentRefDto

internal data class RemoteAttachmentUpload(
    val visualArtifactId: String? = null,
    val sessionAttachmentId: String? = null,
    val reference: TaskAttachmentRefDto? = null
) {
    /**
     * True when either id is present; a reference alone does not count, so the all-default
     * instance is false.
     */
    val created: Boolean
        get() = visualArtifactId != null || sessionAttachmentId != null
}
