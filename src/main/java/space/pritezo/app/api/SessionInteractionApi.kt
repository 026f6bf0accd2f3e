/*
 * Declares the suspend calls a session client makes to answer check-ins, resolve connected-account
 * requirements, fetch an MCP sign-in link and send message feedback. Two members have default
 * bodies that throw, so an implementation may skip them.
 */
package space.pritezo.app.api

import space.pritezo.app.api.dto.SubmitMessageFeedbackRequestDto
import space.pritezo.app.api.dto.SubmitMessageFeedbackResponseDto

interface SessionInteractionApi {
    /**
     * The idempotencyKey may be left null here. The exact-value, requirement and interaction calls
     * below all require one.
     */
    suspend fun respondToSessionCheckIn(
        sessionId: String,
        checkInId: String,
        request: RespondToCheckInRequestDto,
        idempotencyKey: String? = null,
    ): RespondToSessionCheckInResponseDto

    suspend fun provideExactValueToSessionCheckIn(
        sessionId: String,
        checkInId: String,
        request: ProvideExactValueCheckInRequestDto,
        idempotencyKey: String,
    ): RespondToSessionCheckInResponseDto

    /**
     * The default body throws UnsupportedOperationException, so callers get that exception unless
     * the implementation overrides this method.
     */
    suspend fun resolveConnectedAccountRequirement(
        sessionId: String,
        request: ResolveConnectedAccountRequirementRequestDto,
        idempotencyKey: String,
    ): RespondToSessionCheckInResponseDto =
        throw UnsupportedOperationException("Connected-account requirement resolution is not supported.")

    /**
     * Has the same throwing default as resolveConnectedAccountRequirement.
     */
    suspend fun completeConnectionInteraction(
        sessionId: String,
        interactionId: String,
        idempotencyKey: String,
    ): RespondToSessionCheckInResponseDto =
        throw UnsupportedOperationException("Connected-account interaction completion is not supported.")

    /**
     * Unlike the check-in answers, this call takes no idempotency key.
     */
    suspend fun requestMcpSignInLink(
        sessionId: String,
        checkInId: String,
    ): SessionMcpSignInLinkResponseDto

    /**
     * Submits feedback for a message in a session.
     */
    suspend fun submitMessageFeedback(
        sessionId: String,
        messageId: String,
        request: SubmitMessageFeedbackRequestDto,
    ): SubmitMessageFeedbackResponseDto
}
