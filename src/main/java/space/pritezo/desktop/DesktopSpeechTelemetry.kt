/*
 * Single-method callback receiving each speech telemetry payload, so a lambda can implement it.
 */
package space.pritezo.desktop

import space.pritezo.app.telemetry.DesktopSpeechTelemetryPayloadDto

fun interface DesktopSpeechTelemetry {
    fun capture(payload: DesktopSpeechTelemetryPayloadDto)
}
