/*
 * Holds one scheduled task as a serializable record, with its schedule, status, timestamps kept as
 * plain strings, optional watch checks and a schedule revision number.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties defaulting to null may be missing from input and decode
 * as null, while every other property, including scheduleRevision, must be present or decoding
 * fails.
 */
@Serializable
data class ScheduledTaskDto(
    val scheduledTaskId: String,
    val sessionId: String,
    val title: String,
    val userFacingSummary: String,
    val status: String,
    val wakePolicy: ScheduleSpecDto,
    val executionKind: String,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val nextRunAt: String? = null,
    val lastRunAt: String? = null,
    val lastOutcome: String? = null,
    val pausedAt: String? = null,
    val pausedBy: String? = null,
    val completedAt: String? = null,
    val watchChecks: OutcomeWatchChecksDto? = null,
    val scheduleRevision: Long
)
