/*
 * Declares the message-sending operations on a task session: queued or intent-driven sends,
 * steering sends that report a SteeringDeliveryOutcome, and sends tied to a related action id.
 */
package space.pritezo.app.data

interface TaskMessageCapability {
    /**
     * Default arguments declared here also apply to overriding implementations, which are not
     * allowed to restate them.
     */
    suspend fun sendSessionMessage(
        text: String,
        sessionId: String? = null,
        deliveryIntent: ConversationMessageDeliveryIntent = ConversationMessageDeliveryIntent.Queue,
        steerRequestId: String? = null,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SafeRetryItem?

    suspend fun steerSessionMessage(
        text: String,
        sessionId: String,
        requestId: String,
        retryId: String? = null,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SteeringDeliveryOutcome

    suspend fun sendContextualSessionMessage(
        text: String,
        sessionId: String,
        relatedActionId: String,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SafeRetryItem?
}
