/*
 * Fixed user-facing messages; the submission reducer stores SUBMITTING and RETRY_AVAILABLE in its
 * state.
 */
package space.pritezo.app.ui.state

object QuickCheckSubmissionCopy {
    const val SUBMITTING = "Sending…"
    const val RETRY_AVAILABLE = "That isn’t confirmed yet. Try again when you’re ready."
    const val REJECTED = "That answer couldn’t be applied. Please try again."
}
