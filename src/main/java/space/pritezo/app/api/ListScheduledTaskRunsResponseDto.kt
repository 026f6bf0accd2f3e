/*
 * Serializable response carrying scheduled task runs plus an optional cursor string.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to an empty list and null.
 */
@Serializable
data class ListScheduledTaskRunsResponseDto(
    val runs: List<ScheduledTaskRunDto> = emptyList(),
    val nextCursor: String? = null,
)
