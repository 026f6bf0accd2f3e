/*
 * Serializable response body that wraps one ScheduledTaskDto under the property name task.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateScheduledTaskResponseDto(
    val task: ScheduledTaskDto,
)
