/*
 * Partial update request for a scheduled task, where each field falls back to null when absent
 * from serialized input.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateScheduledTaskRequestDto(
    val title: String? = null,
    val wakePolicy: ScheduleSpecDto? = null,
    val clientContext: TaskClientContextDto? = null,
)
