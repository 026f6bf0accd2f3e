/*
 * Replays a queued retry item by sending its original API call again, either a session message or
 * a stop request for a session action. Both calls carry the item's idempotency key. If a required
 * field is missing from the item, the call throws IllegalStateException with a code string before
 * any request is sent.
 */
package space.pritezo.app.data

import space.pritezo.app.api.SendSessionMessageRequestDto
import space.pritezo.app.api.SessionApi
import space.pritezo.app.api.StopTaskRequestDto
import space.pritezo.app.api.TaskClientContextDto

class SafeRetryReplayer(
    private val sessionApi: SessionApi,
    private val resolveSessionId: suspend (String?) -> String?,
) {
    suspend fun replay(
        item: SafeRetryItem,
    ) {
        when (item.kind) {
            SafeRetryKind.SendSessionMessage -> replayMessage(item)
            SafeRetryKind.StopSessionAction -> replayStop(item)
        }
    }

    private suspend fun replayMessage(item: SafeRetryItem) {
        val userText = requiredRetryValue(item.userText, "missing_retry_user_text")
        // The stored session id may be null. resolveSessionId maps it, and a null result is sent
        // in the request as it is.
        val sessionId = resolveSessionId(item.sessionId)
        // The notice is rebuilt from the stored text and the stored hidden-value count, so the
        // resent message gets its notice from the same inputs.
        val ingressNotice = SecretAwareInputSafety.ingressNotice(
            SecretAwareInputSafety.Projection(
                userText = userText,
                hiddenValueCount = item.secretIngressHiddenValueCount,
            ),
        )
        sessionApi.sendSessionMessage(
            idempotencyKey = item.idempotencyKey,
            request = SendSessionMessageRequestDto(
                sessionId = sessionId,
                text = userText,
                secretIngressNotice = ingressNotice,
                relatedActionId = item.relatedActionId,
            ),
        )
    }

    private suspend fun replayStop(item: SafeRetryItem) {
        // A stop retry keeps the action id in taskId. Unlike a message, it also needs a non-null
        // session id.
        val actionId = requiredRetryValue(item.taskId, "missing_retry_action_id")
        val sessionId = requiredRetryValue(item.sessionId, "missing_retry_session_id")
        sessionApi.stopSessionAction(
            actionId = actionId,
            request = StopTaskRequestDto(
                sessionId = sessionId,
                reason = "user_requested",
                clientContext = TaskClientContextDto(
                    idempotencyKey = item.idempotencyKey,
                ),
            ),
        )
    }
}

private fun <T : Any> requiredRetryValue(value: T?, missingValueCode: String): T =
    value ?: error(missingValueCode)
