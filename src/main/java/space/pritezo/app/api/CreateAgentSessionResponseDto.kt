/*
 * Serializable response wrapping one agent session, which must always be present.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateAgentSessionResponseDto(
    val session: AgentSessionDto,
)
