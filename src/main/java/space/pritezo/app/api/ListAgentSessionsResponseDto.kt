/*
 * Carries one page of agent sessions plus an optional next-page cursor.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListAgentSessionsResponseDto(
    val sessions: List<AgentSessionDto> = emptyList(),
    val nextCursor: String? = null,
)
