/*
 * Holds one snapshot of what the composer draws: the draft text, whether the reply can be stopped,
 * and the attachments waiting to send. It also carries their busy, error, drag and origin status.
 */
package space.pritezo.desktop

import space.pritezo.app.data.VisualAttachmentUploadRecord

internal data class DesktopComposerState(
    val focusRequestKey: String,
    val draftText: String,
    val canStopResponse: Boolean,
    val pendingAttachments: List<VisualAttachmentUploadRecord>,
    val attachmentBusy: Boolean,
    val attachmentError: String?,
    val attachmentDragState: DesktopAttachmentDragState,
    val attachmentInputOrigin: DesktopAttachmentInputOrigin?,
)
