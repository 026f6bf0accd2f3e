package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * A stalled watch's outcome-feed-degradation signal. `reason` and
 * `failedChecksInARow` are required on the wire; `repairStarted` may be omitted.
 */
@Serializable
data class OutcomeWatchReadFailureDto(
    val reason: String,
    val failedChecksInARow: Int,
    val repairStarted: Boolean? = null,
)
