/*
 * Three fixed failure codes for desktop client exceptions.
 */
package space.pritezo.desktop

enum class DesktopClientExceptionFailureCode {
    WindowException,
    ErrorSurfaceException,
    UncaughtException,
}
