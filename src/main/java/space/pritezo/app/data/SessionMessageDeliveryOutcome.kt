/*
 * Result of sending a message: queued for safe retry, steering failed with a retry offer,
 * delivered, or failed.
 */
package space.pritezo.app.data

sealed interface SessionMessageDeliveryOutcome {
    data class Queued(
        val item: SafeRetryItem,
    ) : SessionMessageDeliveryOutcome

    data class SteeringFailed(
        val retry: SteeringDeliveryOutcome.RetryAvailable,
    ) : SessionMessageDeliveryOutcome

    data object Delivered : SessionMessageDeliveryOutcome

    data object Failed : SessionMessageDeliveryOutcome
}
