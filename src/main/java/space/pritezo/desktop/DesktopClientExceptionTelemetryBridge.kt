/*
 * Forwards desktop exceptions to whichever telemetry sink is currently attached, building the
 * payload from the throwable and failure code. Captures are dropped while no sink is attached.
 */
package space.pritezo.desktop

internal class DesktopClientExceptionTelemetryBridge {
    @Volatile
    private var telemetry: DesktopClientExceptionTelemetry? = null

    fun attach(telemetry: DesktopClientExceptionTelemetry) {
        this.telemetry = telemetry
    }

    fun detach(telemetry: DesktopClientExceptionTelemetry) {
        // The identity check stops a stale sink that detaches late from clearing a newer one.
        if (this.telemetry === telemetry) {
            this.telemetry = null
        }
    }

    fun capture(
        throwable: Throwable,
        failureCode: DesktopClientExceptionFailureCode
    ) {
        telemetry?.capture(
            desktopClientExceptionTelemetryPayload(
                throwable = throwable,
                failureCode = failureCode
            )
        )
    }
}
