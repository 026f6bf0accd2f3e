/*
 * Carries one agent session as a kotlinx.serialization record; sessionId, accountId, title,
 * createdAt and needsYouCount must be present, while the other fields default to null when absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentSessionDto(
    val sessionId: String,
    val accountId: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val currentActivity: String? = null,
    val needsYouCount: Int,
    val needsYouAttentionVersion: Long? = null,
    val buddyStartedMessageVersion: Long? = null,
    val createdVia: String? = null,
    val revision: Long? = null,
)
