/*
 * Bundles an attachment source with its input origin, account and session identifiers.
 */
package space.pritezo.desktop

internal data class DesktopAttachmentPreparationRequest(
    val source: DesktopAttachmentTransfer,
    val origin: DesktopAttachmentInputOrigin,
    val accountId: String,
    val sessionId: String,
)
