/*
 * Lists four outcomes of a predecessor wait, each with a snake_case name for diagnostics.
 */
package space.pritezo.desktop

internal enum class DesktopUpdatePredecessorWait(
    val diagnosticName: String,
) {
    NotRequested(diagnosticName = "not_requested"),
    NotIdentified(diagnosticName = "not_identified"),
    Exited(diagnosticName = "exited"),
    TimedOut(diagnosticName = "timed_out"),
}
