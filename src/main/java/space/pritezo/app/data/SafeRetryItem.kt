/*
 * Describes one queued retry for an account, keyed by an idempotency key and carrying attempt
 * count, next attempt time and stage, in a form kotlinx.serialization can encode.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable

/**
 * Only accountId, kind and idempotencyKey are required; a new item starts with zero attempts, a
 * next attempt time of 0 epoch millis and stage AwaitingAcceptance.
 */
@Serializable
data class SafeRetryItem(
    val accountId: String,
    val kind: SafeRetryKind,
    val idempotencyKey: String,
    val userText: String? = null,
    val secretIngressHiddenValueCount: Int = 0,
    val sessionId: String? = null,
    val relatedActionId: String? = null,
    val taskId: String? = null,
    val attemptCount: Int = 0,
    val lastFailureKind: String? = null,
    val nextAttemptAtEpochMillis: Long = 0L,
    val stage: SafeRetryStage = SafeRetryStage.AwaitingAcceptance
)
