/*
 * Lists the events an exact-value quick check input can receive: edits, submission start and
 * success, a retry offer carrying an idempotency key, or a rejection with a message.
 */
package space.pritezo.app.ui.state

sealed interface QuickCheckExactValueEvent {
    data class ValueChanged(val value: String) : QuickCheckExactValueEvent
    data object SubmissionStarted : QuickCheckExactValueEvent
    data object SubmissionSucceeded : QuickCheckExactValueEvent
    data class RetryAvailable(val idempotencyKey: String) : QuickCheckExactValueEvent
    data class Rejected(val message: String) : QuickCheckExactValueEvent
}
