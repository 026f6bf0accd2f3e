/*
 * The equality key that merges repeated diagnostic events into one entry.
 */
package space.pritezo.desktop

internal data class DesktopDiagnosticFingerprint(
    val source: String,
    val event: String,
    val severity: DesktopDiagnosticSeverity,
    val detail: String?,
)
