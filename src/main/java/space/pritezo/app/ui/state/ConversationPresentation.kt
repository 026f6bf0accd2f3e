package space.pritezo.app.ui.state

import space.pritezo.app.data.AgentSessionScreenState
import space.pritezo.app.ui.model.ChatEntry

/**
 * The conversation state that is valid only for [owner].
 */
data class ConversationPresentation(
    val entries: List<ChatEntry> = emptyList(),
    val sessionState: AgentSessionScreenState = AgentSessionScreenState.Idle,
    val owner: ConversationOwner? = null
)
