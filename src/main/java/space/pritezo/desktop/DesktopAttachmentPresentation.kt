/*
 * Turns attachment preparation state into user-facing text. A caught exception becomes a message
 * plus a diagnostic code. When the exception isn't a DesktopAttachmentPreparationException, the
 * result is a generic message and the code "unknown". Composer guidance is chosen by priority:
 * drag feedback first, then busy progress, then any error, and otherwise an empty quiet line.
 */
package space.pritezo.desktop

internal fun desktopAttachmentPreparationFailurePresentation(
    error: Exception,
): DesktopAttachmentPreparationFailurePresentation {
    // Other exception types give null here, which the null branch below handles.
    val failure = (error as? DesktopAttachmentPreparationException)?.failure
    val message =
        when (failure) {
            null -> "That file couldn't be prepared to send. Try another one."
            DesktopAttachmentPreparationFailure.EmptyFile ->
                "That file is empty. Try another one."
            DesktopAttachmentPreparationFailure.FileTooLarge ->
                "That file is too big to send here. Try a smaller one."
            DesktopAttachmentPreparationFailure.VideoFileTooLarge ->
                "That video is too big to send here. Try a shorter clip."
            DesktopAttachmentPreparationFailure.VideoShrinkUnavailable,
            DesktopAttachmentPreparationFailure.VideoShrinkFailed ->
                "That video is too big to send here and couldn't be made smaller. Try a shorter clip."
            DesktopAttachmentPreparationFailure.VideoNeedsHevcDecoder ->
                "To make this video small enough to send, your PC needs Microsoft's HEVC Video Extensions. " +
                    "The Microsoft Store page for them is open. Once they're installed, come back and the send picks up again."
            DesktopAttachmentPreparationFailure.VideoUnreadable ->
                "This video couldn't be read, so it can't be sent. If it plays on your PC, save a new copy and try that."
        }
    return DesktopAttachmentPreparationFailurePresentation(
        message = message,
        diagnosticCode = failure?.diagnosticCode ?: "unknown",
    )
}

/**
 * Branch order sets the priority, so an active drag hides busy progress and busy progress hides a
 * pending error. For example, dragState Rejected with attachmentBusy true still shows the
 * unsupported-type text.
 */
internal fun desktopAttachmentGuidance(
    dragState: DesktopAttachmentDragState,
    inputOrigin: DesktopAttachmentInputOrigin?,
    attachmentBusy: Boolean,
    replacingAttachment: Boolean,
    attachmentError: String?,
): DesktopAttachmentGuidance =
    when {
        dragState == DesktopAttachmentDragState.Accepted ->
            DesktopAttachmentGuidance(
                text = "Drop to add",
                tone = DesktopAttachmentGuidanceTone.Active,
            )
        dragState == DesktopAttachmentDragState.Rejected ->
            DesktopAttachmentGuidance(
                text = "That file type isn't supported",
                tone = DesktopAttachmentGuidanceTone.Unsupported,
            )
        // This is checked before the plain busy case, so a replacement shows its own text whatever
        // the origin.
        attachmentBusy && replacingAttachment ->
            DesktopAttachmentGuidance(
                text = "Replacing file…",
                tone = DesktopAttachmentGuidanceTone.Active,
            )
        attachmentBusy ->
            DesktopAttachmentGuidance(
                text =
                    when (inputOrigin) {
                        // An unknown origin gets the same wording as a chooser pick.
                        null,
                        DesktopAttachmentInputOrigin.Chooser,
                        -> "Getting that ready…"
                        DesktopAttachmentInputOrigin.Paste -> "Adding what you pasted…"
                        DesktopAttachmentInputOrigin.Drop -> "Attaching…"
                    },
                tone = DesktopAttachmentGuidanceTone.Active,
            )
        // The error text is shown as given, with the Error tone.
        attachmentError != null ->
            DesktopAttachmentGuidance(
                text = attachmentError,
                tone = DesktopAttachmentGuidanceTone.Error,
            )
        else -> DesktopAttachmentGuidance(text = "", tone = DesktopAttachmentGuidanceTone.Quiet)
    }
