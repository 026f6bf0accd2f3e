/*
 * Moves a whole check-in submission between submitting, submitted, retry and rejected states.
 * begin checks canSubmit and returns null when submitting is not allowed. reduce routes
 * SubmissionStarted through begin, so a disallowed start leaves the state unchanged instead of
 * failing.
 */
package space.pritezo.app.ui.state

object QuickCheckSubmissionReducer {
    fun initial(checkInId: String): QuickCheckSubmissionState = QuickCheckSubmissionState(checkInId = checkInId)

    fun begin(state: QuickCheckSubmissionState): QuickCheckSubmissionState? {
        if (!state.canSubmit) return null
        return state.copy(
            status = QuickCheckSubmissionStatus.Submitting,
            message = QuickCheckSubmissionCopy.SUBMITTING,
        )
    }

    fun reduce(state: QuickCheckSubmissionState, event: QuickCheckSubmissionEvent): QuickCheckSubmissionState = when (event) {
        QuickCheckSubmissionEvent.SubmissionStarted -> begin(state) ?: state
        // Success and rejection both drop the retry key, so only the RetryAvailable state holds
        // one.
        QuickCheckSubmissionEvent.SubmissionSucceeded -> state.copy(
            status = QuickCheckSubmissionStatus.Submitted,
            retryIdempotencyKey = null,
            message = null,
        )
        is QuickCheckSubmissionEvent.RetryAvailable -> state.copy(
            status = QuickCheckSubmissionStatus.RetryAvailable,
            retryIdempotencyKey = event.idempotencyKey,
            message = QuickCheckSubmissionCopy.RETRY_AVAILABLE,
        )
        is QuickCheckSubmissionEvent.Rejected -> state.copy(
            status = QuickCheckSubmissionStatus.Rejected,
            retryIdempotencyKey = null,
            message = event.message,
        )
    }
}
