/*
 * Decides, from the ApiError a failed call produced, whether an item is retried after a backoff
 * delay or settled as terminal; the delay grows with the item's attempt count.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ApiError

object SafeRetryPlanner {
    private const val INITIAL_RETRY_DELAY_MILLIS = 1_000L
    private const val MAX_RETRY_DELAY_MILLIS = 60_000L

    fun planAfterFailure(
        item: SafeRetryItem,
        error: ApiError,
    ): SafeRetryPlan {
        // Only network and temporary failures retry; every other listed error settles, and because
        // there is no else branch, a new ApiError subtype stops this compiling until it is placed.
        return when (error) {
            is ApiError.NetworkFailure,
            is ApiError.TemporaryFailure,
            -> SafeRetryPlan.RetryAfter(retryDelayMillis(item.attemptCount))
            is ApiError.AuthRequired,
            is ApiError.UpgradeRequired,
            is ApiError.ValidationRejected,
            is ApiError.StaleOrConflict,
            is ApiError.LimitReached,
            is ApiError.NotFound,
            is ApiError.MalformedResponse,
            is ApiError.ServerRejected,
            is ApiError.Unexpected,
            -> SafeRetryPlan.SettleTerminal
        }
    }

    // Exponential backoff: doubles per attempt (up to 2^6), capped at the maximum delay.
    internal fun retryDelayMillis(attemptCount: Int): Long {
        // Clamping bounds the shift: attempt 3 gives 8,000 ms, attempt 6 or more gives 64,000
        // capped to 60,000, and negative counts give 1,000.
        val exponent = attemptCount.coerceIn(0, 6)
        return (INITIAL_RETRY_DELAY_MILLIS * (1L shl exponent))
            .coerceAtMost(MAX_RETRY_DELAY_MILLIS)
    }
}
