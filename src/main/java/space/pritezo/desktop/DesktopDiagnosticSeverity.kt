/*
 * Diagnostic levels; HTTP status ranges map onto these values.
 */
package space.pritezo.desktop

enum class DesktopDiagnosticSeverity {
    Info,
    Warning,
    Error,
}
