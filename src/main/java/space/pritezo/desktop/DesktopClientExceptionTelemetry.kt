/*
 * Defines the sink that receives each captured desktop client exception payload.
 */
package space.pritezo.desktop

import space.pritezo.app.telemetry.DesktopClientExceptionTelemetryPayloadDto

internal interface DesktopClientExceptionTelemetry {
    fun capture(payload: DesktopClientExceptionTelemetryPayloadDto)
}
