/*
 * Serializable record of a failed operation and its failure code, with an optional status code.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class DesktopApiFailureTelemetryPayloadDto(
    val operation: String,
    val failureCode: String,
    val statusCode: Int? = null,
)
