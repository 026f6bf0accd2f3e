/*
 * Outcome of preparing a submission: a trimmed value to send, or a rejected state.
 */
package space.pritezo.app.ui.state

sealed interface QuickCheckExactValueSubmission {
    data class Ready(val value: String) : QuickCheckExactValueSubmission
    data class Rejected(val state: QuickCheckExactValueInputState) : QuickCheckExactValueSubmission
}
