/*
 * Holds a swappable telemetry sink that the HTTP client reports to, forwarding only failed API
 * calls.
 */
package space.pritezo.desktop

class DesktopHttpFailureTelemetryBridge {
    /**
     * Volatile so that an attach or detach on one thread is seen by request threads.
     */
    @Volatile
    private var telemetry: DesktopApiFailureTelemetry? = null

    fun attach(telemetry: DesktopApiFailureTelemetry) {
        this.telemetry = telemetry
    }

    fun detach(telemetry: DesktopApiFailureTelemetry) {
        // The identity check keeps a late detach of an old sink from clearing a newer one.
        if (this.telemetry === telemetry) {
            this.telemetry = null
        }
    }

    fun recordHttpResponse(method: String, path: String, statusCode: Int) {
        if (statusCode < 400) {
            return
        }
        // The payload is built only when a sink is attached; a null payload skips capture.
        telemetry?.capture(
            desktopApiFailureTelemetryPayload(
                method = method,
                path = path,
                statusCode = statusCode,
            ) ?: return,
        )
    }

    fun recordHttpFailure(method: String, path: String) {
        telemetry?.capture(
            desktopApiFailureTelemetryPayload(
                method = method,
                path = path,
                statusCode = null,
            ) ?: return,
        )
    }
}
