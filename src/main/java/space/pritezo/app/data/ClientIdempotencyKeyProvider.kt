/*
 * Supplies separate keys for messages, check-ins and stop actions.
 */
package space.pritezo.app.data

/**
 * Generates client-owned idempotency keys.
 */
interface ClientIdempotencyKeyProvider {
    fun nextMessageKey(): String

    fun nextCheckInKey(): String

    fun nextStopActionKey(): String
}
