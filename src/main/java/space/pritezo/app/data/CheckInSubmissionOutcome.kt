/*
 * Closed set of results from submitting a check-in: submitted with an optional server response,
 * retryable with an idempotency key, or rejected.
 */
package space.pritezo.app.data

import space.pritezo.app.api.RespondToSessionCheckInResponseDto

sealed interface CheckInSubmissionOutcome {
    data class Submitted(
        val response: RespondToSessionCheckInResponseDto? = null,
    ) : CheckInSubmissionOutcome
    data class RetryAvailable(val idempotencyKey: String) : CheckInSubmissionOutcome
    data object Rejected : CheckInSubmissionOutcome
}
