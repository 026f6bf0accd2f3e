/*
 * Serializable record that pairs an account's typed text with its idempotency key.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TaskDraft(
    val accountId: String,
    val userText: String,
    val idempotencyKey: String,
)
