/*
 * Carries a fatal error as a short reason, technical details and an optional crash-report file
 * path.
 */
package space.pritezo.desktop

internal data class DesktopFatalErrorReport(
    val shortReason: String,
    val technicalDetails: String,
    val crashReportFile: String?,
)
