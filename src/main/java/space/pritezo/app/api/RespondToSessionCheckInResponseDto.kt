/*
 * Serializable reply to a session check-in response, carrying the session, the check-in, running
 * actions, pending interactions and an optional revision.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, the last three fields may be missing from input; they then take
 * their declared empty or null defaults.
 */
@Serializable
data class RespondToSessionCheckInResponseDto(
    val session: AgentSessionDto,
    val checkIn: NeedsYouCheckInDto,
    val currentActions: List<RunningActionDto> = emptyList(),
    val pendingInteractions: PendingInteractionSnapshotDto = PendingInteractionSnapshotDto(),
    val revision: Long? = null,
)
