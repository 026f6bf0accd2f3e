/*
 * Serializable reply pairing a message with its session; currentActions decodes as empty when
 * absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SendSessionMessageResponseDto(
    val message: BuddyMessageDto,
    val session: AgentSessionDto,
    val currentActions: List<RunningActionDto> = emptyList(),
)
