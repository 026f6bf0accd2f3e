/*
 * Events for QuickCheckSubmissionReducer.reduce. A retry carries an idempotency key that is kept
 * in state, and a rejection carries the message shown.
 */
package space.pritezo.app.ui.state

sealed interface QuickCheckSubmissionEvent {
    data object SubmissionStarted : QuickCheckSubmissionEvent
    data object SubmissionSucceeded : QuickCheckSubmissionEvent
    data class RetryAvailable(val idempotencyKey: String) : QuickCheckSubmissionEvent
    data class Rejected(val message: String) : QuickCheckSubmissionEvent
}
