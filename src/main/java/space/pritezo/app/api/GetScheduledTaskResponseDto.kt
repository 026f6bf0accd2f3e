/*
 * Serializable response with one scheduled task and its recent runs, which decode as empty when
 * the field is absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetScheduledTaskResponseDto(
    val task: ScheduledTaskDto,
    val recentRuns: List<ScheduledTaskRunDto> = emptyList(),
)
