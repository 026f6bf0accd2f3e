package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * One step of a buddy's work trace.
 *
 * @param stepId Identifier of the step.
 * @param modelAuthoredLine Line authored by the model describing the step.
 * @param success Whether the step completed successfully.
 * @param occurredAt Instant when the step occurred.
 */
@Serializable
data class BuddyWorkTraceStepDto(
    val stepId: String,
    val modelAuthoredLine: String,
    val success: Boolean,
    val occurredAt: String,
)
