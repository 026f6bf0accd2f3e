package space.pritezo.app.ui.state

/**
 * Identifies the conversation a presentation slice belongs to: an account
 * together with one of its sessions.
 */
data class ConversationOwner(
    val accountId: String,
    val sessionId: String
)
