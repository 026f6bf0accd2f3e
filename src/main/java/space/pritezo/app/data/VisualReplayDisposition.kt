/*
 * Internal two-value result for visual replay: continue, or stop for connectivity.
 */
package space.pritezo.app.data

internal enum class VisualReplayDisposition {
    Continue,
    StopForConnectivity,
}
