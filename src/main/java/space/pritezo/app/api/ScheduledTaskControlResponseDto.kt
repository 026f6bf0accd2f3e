/*
 * Serializable reply that controlScheduledTask returns, wrapping one ScheduledTaskDto.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledTaskControlResponseDto(
    val task: ScheduledTaskDto,
)
