/*
 * Serializable envelope pairing one telemetry payload with event, session, timestamp and app
 * metadata.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.Serializable

/**
 * eventName and platform default to the desktop speech event.
 */
@Serializable
data class ProductTelemetryEventDto(
    val schemaVersion: Int = 1,
    val eventId: String,
    val sessionId: String,
    val occurredAt: String,
    val eventName: String = "desktop.speech.observed",
    val appVersion: String,
    val platform: String = "desktop",
    val payload: ProductTelemetryPayloadDto
)
