/*
 * Groups into one immutable value the callbacks for conversation events (appearance, draft,
 * attachments, sending, steering, stopping, feedback, artifacts) plus the list actions.
 */
package space.pritezo.desktop

import java.awt.datatransfer.Transferable
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.model.MessageFeedbackVerdict

/**
 * As a data class, equality compares every callback reference. Only onUploadEditableArtifact is
 * nullable, and only onSend and onAttachmentTransfer return a Boolean.
 */
internal data class DesktopConversationActions(
    val listActions: DesktopConversationListActions,
    val onThreadAppearanceChange: (ThreadAppearance) -> Unit,
    val onComposerDraftChange: (String) -> Unit,
    val onChooseAttachment: () -> Unit,
    val onAttachmentTransfer: (Transferable, DesktopAttachmentInputOrigin) -> Boolean,
    val onRemoveAttachment: () -> Unit,
    val onSend: (String) -> Boolean,
    val onSteer: (String) -> Unit,
    val onStopResponse: () -> Unit,
    val onSendMessageFeedback: (String, MessageFeedbackVerdict, String) -> Unit,
    val onOpenLiveHandoff: (String) -> Unit,
    val onOpenEditableArtifact: (String) -> Unit,
    val onUploadEditableArtifact: (() -> Unit)?,
)
