/*
 * Declares one method that takes a desktop API failure telemetry payload.
 */
package space.pritezo.desktop

import space.pritezo.app.telemetry.DesktopApiFailureTelemetryPayloadDto

interface DesktopApiFailureTelemetry {
    fun capture(payload: DesktopApiFailureTelemetryPayloadDto)
}
