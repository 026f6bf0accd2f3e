/*
 * Serializable response that wraps the single scheduled task returned after an update.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateScheduledTaskResponseDto(
    val task: ScheduledTaskDto,
)
