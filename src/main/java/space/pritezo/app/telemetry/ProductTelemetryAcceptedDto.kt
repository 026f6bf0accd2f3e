/*
 * Serializable module-internal wrapper holding a single accepted flag.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class ProductTelemetryAcceptedDto(
    val accepted: Boolean,
)
