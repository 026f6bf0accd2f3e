/*
 * Implements the check-in capability by forwarding every call to SessionRepository. Arguments pass
 * through in the same order and results return unchanged, so retry keys, outcomes and recovery
 * behaviour are all defined by the repository. Since the class is internal, other modules reach
 * these operations only through TaskCheckInCapability.
 */
package space.pritezo.app.data

internal class TaskCheckInDelegate(
    private val repository: SessionRepository,
) : TaskCheckInCapability {

    override suspend fun resolveConnectedAccountRequirement(sessionId: String, resolutionReference: String): Boolean {
        return repository.resolveConnectedAccountRequirement(sessionId, resolutionReference)
    }

    /**
     * The null default for retryIdempotencyKey is inherited from the interface, since a Kotlin
     * override may not declare its own default.
     */
    override suspend fun completeConnectionInteraction(
        sessionId: String,
        interactionId: String,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        return repository.completeConnectionInteraction(sessionId, interactionId, retryIdempotencyKey)
    }

    override suspend fun requestMcpSignInLink(sessionId: String, interactionId: String): McpSignInLinkOutcome {
        return repository.requestMcpSignInLink(sessionId, interactionId)
    }

    override suspend fun answerSessionCheckIn(
        sessionId: String,
        interactionId: String,
        selectedOptionId: String?,
        message: String?,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        // Passed positionally; selectedOptionId and message are both nullable strings, so the
        // repository's parameter order must match exactly.
        return repository.answerSessionCheckIn(sessionId, interactionId, selectedOptionId, message, retryIdempotencyKey)
    }

    override suspend fun autoAnswerSecretShareReleases(snapshot: SessionSnapshot) {
        repository.autoAnswerSecretShareReleases(snapshot)
    }

    /**
     * verdict is a free string passed as given; nothing here checks its value.
     */
    override suspend fun submitMessageFeedback(sessionId: String, messageId: String, verdict: String, note: String?): Boolean {
        return repository.submitMessageFeedback(sessionId, messageId, verdict, note)
    }

    override suspend fun stopSessionAction(actionId: String) {
        repository.stopSessionAction(actionId)
    }

    /**
     * Stays non-suspending, so the repository call must return without suspending.
     */
    override fun cancelPendingSafeRetry(idempotencyKey: String): SafeRetryCancellationOutcome {
        return repository.cancelPendingSafeRetry(idempotencyKey)
    }

    /**
     * Replay and the following recovery call are separate repository entry points, and nothing
     * here orders or links them.
     */
    override suspend fun replayPendingRetries() {
        repository.replayPendingRetries()
    }

    override suspend fun runPendingRetryRecovery() {
        repository.runPendingRetryRecovery()
    }
}
