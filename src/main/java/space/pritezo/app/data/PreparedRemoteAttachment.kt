/*
 * Groups an upload record with its message text, attachment id and reference.
 */
package space.pritezo.app.data

import space.pritezo.app.api.TaskAttachmentRefDto

internal data class PreparedRemoteAttachment(
    val record: VisualAttachmentUploadRecord,
    val messageText: String,
    val attachmentId: String,
    val reference: TaskAttachmentRefDto
)
