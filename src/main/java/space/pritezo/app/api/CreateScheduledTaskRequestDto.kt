/*
 * Serializable request body for creating a scheduled task; decoding requires the first four
 * fields, and the three nullable ones become null when absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateScheduledTaskRequestDto(
    val title: String,
    val workDescription: String,
    val userFacingSummary: String,
    val wakePolicy: ScheduleSpecDto,
    val sourceMessageId: String? = null,
    val relatedActionId: String? = null,
    val clientContext: TaskClientContextDto? = null,
)
