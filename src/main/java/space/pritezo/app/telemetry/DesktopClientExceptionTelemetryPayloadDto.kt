/*
 * Serializable record pairing an exception type and failure code with an ordered list of frames.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class DesktopClientExceptionTelemetryPayloadDto(
    val exceptionType: String,
    val failureCode: String,
    val stackTrace: List<DesktopClientExceptionStackFrameDto>,
)
