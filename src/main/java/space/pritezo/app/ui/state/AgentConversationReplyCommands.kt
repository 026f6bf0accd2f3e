package space.pritezo.app.ui.state

import space.pritezo.app.ui.model.CheckInAnswer
import space.pritezo.app.ui.model.MessageFeedbackVerdict
import space.pritezo.app.ui.model.SystemNoticeActionKind

/**
 * Represents an interface with commands that answer interactive conversation replies.
 */
interface AgentConversationReplyCommands {
    /**
     * Answers a pending conversation check-in.
     *
     * @param interactionId Check-in interaction identifier.
     * @param answer Typed answer.
     */
    fun answerPendingInteraction(
        interactionId: String,
        answer: CheckInAnswer,
    )

    /**
     * Sends feedback for one reply.
     */
    fun sendMessageFeedback(
        messageId: String,
        verdict: MessageFeedbackVerdict,
        note: String? = null,
    )

    /**
     * Updates one typed value for a check-in.
     */
    fun updateExactCheckInValue(
        checkInId: String,
        opaqueInputId: String,
        value: String,
    )

    /**
     * Submits the typed values for a check-in.
     */
    fun submitExactPendingInteractionValues(interactionId: String)

    /**
     * Opens the MCP sign-in page for one interaction.
     */
    fun signInToMcpServer(
        interactionId: String,
        openSignInPage: (String) -> Boolean,
    )

    /** Dispatches one conversation notice action. */
    fun handleConversationNoticeAction(
        actionId: String,
        actionKind: SystemNoticeActionKind,
    )
}
