/*
 * Carries one telemetry event as a kotlinx-serializable record; every field is nullable with a
 * null default, so callers set only those that apply.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The exception stack trace list is serialized under the key "stacktrace" rather than under its
 * property name.
 */
@Serializable
data class ProductTelemetryPayloadDto(
    val stage: String? = null,
    val outcome: String? = null,
    val audioDurationMs: Long? = null,
    val latencyMs: Long? = null,
    val modelClass: String? = null,
    val acceleration: String? = null,
    val failureCode: String? = null,
    val operation: String? = null,
    val statusCode: Int? = null,
    val exceptionType: String? = null,
    @SerialName("stacktrace")
    val exceptionStackTrace: List<DesktopClientExceptionStackFrameDto>? = null,
)
