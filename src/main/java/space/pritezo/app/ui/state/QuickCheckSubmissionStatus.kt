/*
 * Lists the five stages a quick-check submission can be in.
 */
package space.pritezo.app.ui.state

enum class QuickCheckSubmissionStatus {
    Idle,
    Submitting,
    RetryAvailable,
    Submitted,
    Rejected,
}
