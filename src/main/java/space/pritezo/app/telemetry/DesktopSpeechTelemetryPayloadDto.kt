/*
 * Serializable record of one desktop speech event: stage and outcome are required, and every other
 * field defaults to null.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class DesktopSpeechTelemetryPayloadDto(
    val stage: String,
    val outcome: String,
    val audioDurationMs: Long? = null,
    val latencyMs: Long? = null,
    val modelClass: String? = null,
    val acceleration: String? = null,
    val failureCode: String? = null,
)
