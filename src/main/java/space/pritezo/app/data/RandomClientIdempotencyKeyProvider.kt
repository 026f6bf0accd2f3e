/*
 * Supplies idempotency keys for messages, check-ins and stop actions, with every kind delegating
 * to the same random key generator.
 */
package space.pritezo.app.data

object RandomClientIdempotencyKeyProvider : ClientIdempotencyKeyProvider {
    override fun nextMessageKey(): String = nextRandomIdempotencyKey()

    override fun nextCheckInKey(): String = nextRandomIdempotencyKey()

    override fun nextStopActionKey(): String = nextRandomIdempotencyKey()
}
