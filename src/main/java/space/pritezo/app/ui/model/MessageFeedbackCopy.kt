package space.pritezo.app.ui.model

/**
 * Canonical copy for the post-reply feedback flow, shared by every Buddy entry
 * point that renders assistant-message controls, so this wording lives in one
 * place.
 */
object MessageFeedbackCopy {
    // Assistant-message feedback action labels.
    const val HELPFUL_ACTION = "Helpful"
    const val NOT_HELPFUL_ACTION = "Not helpful"

    // Confirmation dialog copy.
    const val DIALOG_TITLE = "Share this conversation with Lumora?"
    /**
     * The recipient named in DIALOG_TITLE is repeated in SHARE_CONFIRMATION; rename both together.
     */
    const val DIALOG_BODY =
        "Sends this conversation so far, plus its technical logs, to help fix problems and improve Buddy. Only the founder can read it."
    /**
     * Confirm and dismiss labels for the share dialog.
     */
    const val SHARE_ACTION = "Share conversation"
    const val CANCEL_ACTION = "Cancel"

    // The command users type to share feedback.
    const val FEEDBACK_COMMAND = "/feedback"

    // Error-card prompt: user-facing copy (what to do, never backend wording).
    const val ERROR_PROMPT =
        "Something broke? Type /feedback to send it straight to the founder."

    // "Nothing to share yet" dialog — there is no conversation to share yet.
    const val NO_CONVERSATION_TITLE = "Nothing to share yet"
    /**
     * Names /feedback in the text; keep it matching FEEDBACK_COMMAND, as ERROR_PROMPT must too.
     */
    const val NO_CONVERSATION_BODY =
        "Buddy hasn't received a message in this chat yet. Send a message first, then use /feedback to share what happened."
    const val OK_ACTION = "Okay"

    // Result messaging.
    const val SHARE_CONFIRMATION = "Shared with Lumora. Thank you."
    const val SHARE_FAILURE = "That share didn't go through. Please try again in a moment."
}
