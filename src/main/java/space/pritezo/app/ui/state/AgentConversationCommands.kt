package space.pritezo.app.ui.state

import space.pritezo.app.data.VisualAttachmentUploadRecord

/**
 * Represents an interface with commands that operate the core conversation surface.
 */
interface AgentConversationCommands {
    /**
     * Sends one message.
     */
    fun sendMessage(text: String)

    /**
     * Steers the current response with additional text.
     */
    fun steerCurrentResponse(text: String)

    /**
     * Loads earlier messages.
     */
    fun loadEarlierMessages()

    /**
     * Selects a conversation session.
     */
    fun selectSession(sessionId: String)

    /**
     * Creates a new conversation session.
     */
    fun createSession()

    /**
     * Opens the live handoff.
     */
    fun openLiveHandoff()

    /**
     * Closes the live handoff.
     */
    fun closeLiveHandoff()

    /**
     * Sends text with ordered uploaded visual attachments.
     */
    fun sendMessageWithAttachments(
        text: String,
        attachments: List<VisualAttachmentUploadRecord>,
    )

    /**
     * Sends a single-attachment message.
     *
     * @param text Visible user text associated with the attachment.
     * @param attachment Uploaded visual attachment to dispatch.
     */
    fun sendMessageWithAttachment(
        text: String,
        attachment: VisualAttachmentUploadRecord,
    ) {
        // This default wraps the single attachment in a one-element list, so implementations only
        // need the list overload. A class that overrides this method takes its own path instead.
        // For example, sendMessageWithAttachment("hi", a) sends attachments = [a].
        sendMessageWithAttachments(
            text = text,
            attachments = listOf(attachment),
        )
    }

    /**
     * Stops the current response.
     */
    fun stopCurrentResponse()
}
