/*
 * Declares session interaction operations: resolving account requirements, answering check-ins,
 * feedback, stopping actions and managing pending safe retries.
 */
package space.pritezo.app.data

interface TaskCheckInCapability {
    suspend fun resolveConnectedAccountRequirement(sessionId: String, resolutionReference: String): Boolean

    /**
     * retryIdempotencyKey defaults to null, so a plain call passes no key.
     */
    suspend fun completeConnectionInteraction(
        sessionId: String,
        interactionId: String,
        retryIdempotencyKey: String? = null,
    ): CheckInSubmissionOutcome

    suspend fun requestMcpSignInLink(sessionId: String, interactionId: String): McpSignInLinkOutcome

    suspend fun answerSessionCheckIn(
        sessionId: String,
        interactionId: String,
        selectedOptionId: String?,
        message: String?,
        retryIdempotencyKey: String? = null,
    ): CheckInSubmissionOutcome

    /**
     * Takes a whole session snapshot rather than one interaction id.
     */
    suspend fun autoAnswerSecretShareReleases(snapshot: SessionSnapshot)

    suspend fun submitMessageFeedback(sessionId: String, messageId: String, verdict: String, note: String?): Boolean

    suspend fun stopSessionAction(actionId: String)

    /**
     * The only non-suspending member here; it returns a cancellation outcome at once.
     */
    fun cancelPendingSafeRetry(idempotencyKey: String): SafeRetryCancellationOutcome

    /**
     * Only a suspension point with no result; any failure signalling rests with the
     * implementation.
     */
    suspend fun replayPendingRetries()

    suspend fun runPendingRetryRecovery()
}
