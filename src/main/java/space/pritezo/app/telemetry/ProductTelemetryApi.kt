/*
 * Declares one suspending call that submits a telemetry batch and returns nothing.
 */
package space.pritezo.app.telemetry

interface ProductTelemetryApi {
    suspend fun submit(batch: ProductTelemetryBatchDto)
}
