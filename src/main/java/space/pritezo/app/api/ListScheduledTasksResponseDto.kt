/*
 * Serializable list of scheduled tasks with an optional cursor; absent fields fall back to their
 * defaults.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListScheduledTasksResponseDto(
    val tasks: List<ScheduledTaskDto> = emptyList(),
    val nextCursor: String? = null,
)
