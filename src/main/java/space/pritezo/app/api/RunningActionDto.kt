/*
 * Describes one running action of a session, with an optional check-in, artifacts and usage
 * summary.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires the fields without defaults; any other field that is missing becomes null or
 * an empty list.
 */
@Serializable
data class RunningActionDto(
    val actionId: String,
    val sessionId: String,
    val title: String,
    val summary: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val latestActivity: String? = null,
    val activeCheckIn: NeedsYouCheckInDto? = null,
    val artifacts: List<TaskArtifactDto> = emptyList(),
    val usageSummary: TaskUsageLedgerSummaryDto? = null,
)
