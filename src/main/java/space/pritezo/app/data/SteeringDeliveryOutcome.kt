/*
 * Closed set of delivery results; only RetryAvailable carries data, holding the ids, text and
 * session needed to retry.
 */
package space.pritezo.app.data

sealed interface SteeringDeliveryOutcome {
    data object Delivered : SteeringDeliveryOutcome
    data object Failed : SteeringDeliveryOutcome
    data class RetryAvailable(
        val retryId: String,
        val requestId: String,
        val text: String,
        val sessionId: String,
    ) : SteeringDeliveryOutcome
}
