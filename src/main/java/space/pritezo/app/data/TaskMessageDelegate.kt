/*
 * Implements TaskMessageCapability by forwarding each call to the SessionRepository it was built
 * with, passing every argument by name and unchanged and returning that repository's result
 * directly.
 */
package space.pritezo.app.data

internal class TaskMessageDelegate(
    private val repository: SessionRepository,
) : TaskMessageCapability {
    /**
     * No defaults appear on these overrides, so callers that omit sessionId, deliveryIntent or
     * steerRequestId get the interface's values before the call reaches the repository.
     */
    override suspend fun sendSessionMessage(
        text: String,
        sessionId: String?,
        deliveryIntent: ConversationMessageDeliveryIntent,
        steerRequestId: String?,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SafeRetryItem? = repository.sendSessionMessage(
        text = text,
        sessionId = sessionId,
        deliveryIntent = deliveryIntent,
        steerRequestId = steerRequestId,
        onAccepted = onAccepted,
    )

    override suspend fun sendContextualSessionMessage(
        text: String,
        sessionId: String,
        relatedActionId: String,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SafeRetryItem? = repository.sendContextualSessionMessage(
        text = text,
        sessionId = sessionId,
        relatedActionId = relatedActionId,
        onAccepted = onAccepted,
    )

    /**
     * The onAccepted callback is handed over as is, so the repository decides whether and when it
     * runs.
     */
    override suspend fun steerSessionMessage(
        text: String,
        sessionId: String,
        requestId: String,
        retryId: String?,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SteeringDeliveryOutcome = repository.steerSessionMessage(
        text = text,
        sessionId = sessionId,
        requestId = requestId,
        retryId = retryId,
        onAccepted = onAccepted,
    )
}
