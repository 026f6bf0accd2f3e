/*
 * Bundles the composer's callbacks for draft edits, attachment picking, transfer and removal,
 * sending, steering and stopping a response.
 */
package space.pritezo.desktop

import java.awt.datatransfer.Transferable

internal data class DesktopComposerActions(
    val onDraftChange: (String) -> Unit,
    val onChooseAttachment: () -> Unit,
    val onAttachmentTransfer: (Transferable, DesktopAttachmentInputOrigin) -> Boolean,
    val onRemoveAttachment: () -> Unit,
    val onSend: (String) -> Boolean,
    val onSteer: (String) -> Unit,
    val onStopResponse: () -> Unit
)
