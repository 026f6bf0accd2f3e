/*
 * Composer snapshot: draft text, whether a response can be stopped, and pending attachments with
 * their busy flag, error and origin.
 */
package space.pritezo.desktop

import space.pritezo.app.data.VisualAttachmentUploadRecord

internal data class DesktopConversationComposerState(
    val canStopResponse: Boolean,
    val composerDraft: String,
    val pendingAttachments: List<VisualAttachmentUploadRecord>,
    val attachmentBusy: Boolean,
    val attachmentError: String?,
    val attachmentInputOrigin: DesktopAttachmentInputOrigin?,
)
