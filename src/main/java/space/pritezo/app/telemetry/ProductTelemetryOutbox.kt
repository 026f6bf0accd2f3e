/*
 * Suspendable store of pending telemetry events, read as one list and overwritten whole by
 * replace.
 */
package space.pritezo.app.telemetry

interface ProductTelemetryOutbox {
    suspend fun read(): List<ProductTelemetryEventDto>
    suspend fun replace(events: List<ProductTelemetryEventDto>)
}
