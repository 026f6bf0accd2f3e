/*
 * Converts the speech, API-failure and client-exception desktop payloads into the one shared
 * ProductTelemetryPayloadDto, copying only the fields each kind carries, and holds the schema,
 * batch and pending-cap constants.
 */
package space.pritezo.app.telemetry

private const val PRODUCT_TELEMETRY_SCHEMA_VERSION = 1
private const val PRODUCT_TELEMETRY_BATCH_SIZE = 50
internal const val PRODUCT_TELEMETRY_MAX_PENDING_EVENTS = 1_000

internal fun DesktopSpeechTelemetryPayloadDto.toProductTelemetryPayload(): ProductTelemetryPayloadDto =
    ProductTelemetryPayloadDto(
        stage = stage,
        outcome = outcome,
        audioDurationMs = audioDurationMs,
        latencyMs = latencyMs,
        modelClass = modelClass,
        acceleration = acceleration,
        failureCode = failureCode
    )

/**
 * Fields not named here keep the shared DTO's defaults, so an API-failure payload carries no
 * speech timing or exception data.
 */
internal fun DesktopApiFailureTelemetryPayloadDto.toProductTelemetryPayload(): ProductTelemetryPayloadDto =
    ProductTelemetryPayloadDto(
        failureCode = failureCode,
        operation = operation,
        statusCode = statusCode
    )

/**
 * The source's stackTrace is stored under exceptionStackTrace.
 */
internal fun DesktopClientExceptionTelemetryPayloadDto.toProductTelemetryPayload(): ProductTelemetryPayloadDto =
    ProductTelemetryPayloadDto(
        failureCode = failureCode,
        exceptionType = exceptionType,
        exceptionStackTrace = stackTrace
    )
