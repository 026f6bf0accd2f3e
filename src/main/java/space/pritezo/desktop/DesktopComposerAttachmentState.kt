/*
 * Holds one thread's composer attachment data. The all-default instance means nothing is pending,
 * busy, failed or tracked.
 */
package space.pritezo.desktop

import space.pritezo.app.data.VisualAttachmentUploadRecord

internal data class DesktopComposerAttachmentState(
    val pendingAttachments: List<VisualAttachmentUploadRecord> = emptyList(),
    val attachmentBusy: Boolean = false,
    val attachmentError: String? = null,
    val attachmentInputOrigin: DesktopAttachmentInputOrigin? = null
)
