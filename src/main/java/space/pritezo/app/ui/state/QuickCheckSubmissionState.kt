/*
 * Tracks submission state for one check-in, with an optional retry key and message.
 */
package space.pritezo.app.ui.state

data class QuickCheckSubmissionState(
    val checkInId: String,
    val status: QuickCheckSubmissionStatus = QuickCheckSubmissionStatus.Idle,
    val retryIdempotencyKey: String? = null,
    val message: String? = null
) {
    /**
     * True for Idle, RetryAvailable and Rejected; false while Submitting or once Submitted.
     */
    val canSubmit: Boolean
        get() = status != QuickCheckSubmissionStatus.Submitting && status != QuickCheckSubmissionStatus.Submitted
}
