/*
 * Groups telemetry events into one serializable batch under a batchId, with schemaVersion
 * defaulting to 1.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class ProductTelemetryBatchDto(
    val schemaVersion: Int = 1,
    val batchId: String,
    val events: List<ProductTelemetryEventDto>,
)
