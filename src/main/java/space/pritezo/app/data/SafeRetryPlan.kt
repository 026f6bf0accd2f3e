/*
 * Closed result type, so a when over it needs no else branch.
 */
package space.pritezo.app.data

sealed interface SafeRetryPlan {
    data class RetryAfter(val delayMillis: Long) : SafeRetryPlan

    data object SettleTerminal : SafeRetryPlan
}
