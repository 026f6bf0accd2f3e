/*
 * Session access the attachment repository needs: the account id that keys records, the screen
 * state it reads and sets, state reloads, and recording of accepted messages.
 */
package space.pritezo.app.data

interface VisualAttachmentSessionPort {
    val currentAccountId: String?
    var currentState: AgentSessionScreenState

    suspend fun loadState(sessionId: String? = null): AgentSessionScreenState
    suspend fun resolveTarget(sessionId: String? = null): String
    fun recordAcceptedMessage(
        sessionId: String,
        message: BuddyMessageModel,
    )
}
