/*
 * Describes one agent session of an account; revision and buddyStartedMessageVersion default to
 * null when omitted.
 */
package space.pritezo.app.data

data class AgentSessionModel(
    val sessionId: String,
    val accountId: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String?,
    val currentActivity: String?,
    val needsYouCount: Int,
    val needsYouAttentionVersion: Long?,
    val createdVia: String?,
    val revision: Long? = null,
    val buddyStartedMessageVersion: Long? = null,
)
