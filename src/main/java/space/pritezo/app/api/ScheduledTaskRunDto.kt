/*
 * Serializable record of one scheduled task run: ids, status and timestamps as strings, plus
 * optional outcome fields.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input and then become null or an empty list.
 */
@Serializable
data class ScheduledTaskRunDto(
    val scheduledTaskRunId: String,
    val scheduledTaskId: String,
    val sessionId: String,
    val scheduledFor: String,
    val status: String,
    val createdAt: String,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val resultMessageId: String? = null,
    val resultArtifactIds: List<String> = emptyList(),
    val relatedActionId: String? = null,
    val safeSummary: String? = null,
    val safeFailureReason: String? = null,
)
