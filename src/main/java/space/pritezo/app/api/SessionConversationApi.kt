package space.pritezo.app.api

/**
 * Remote session and conversation transport.
 */
interface SessionConversationApi {
    /**
     * Performs the remote `listAgentSessions` operation for this domain.
     */
    suspend fun listAgentSessions(): ListAgentSessionsResponseDto

    /**
     * Performs the remote `createAgentSession` operation for this domain.
     */
    suspend fun createAgentSession(title: String? = null): CreateAgentSessionResponseDto

    /**
     * Performs the remote `getSession` operation for this domain.
     */
    suspend fun getSession(sessionId: String): GetSessionResponseDto

    /**
     * Returns the server detail resource for the selected session.
     */
    suspend fun getSelectedSession(sessionId: String): GetSessionResponseDto = getSession(sessionId)

    /**
     * Performs the remote `listSessionMessages` operation for this domain.
     */
    suspend fun listSessionMessages(
        sessionId: String,
        since: String? = null,
        before: String? = null,
        limit: Int? = null,
    ): ListSessionMessagesResponseDto

    /**
     * Performs the remote `sendSessionMessage` operation for this domain.
     */
    suspend fun sendSessionMessage(
        request: SendSessionMessageRequestDto,
        idempotencyKey: String? = null,
    ): SendSessionMessageResponseDto

    /**
     * Performs the remote `listSessionActivity` operation for this domain.
     */
    suspend fun listSessionActivity(
        sessionId: String,
        since: String? = null,
        before: String? = null,
        limit: Int? = null,
    ): ListSessionActivityResponseDto
}
