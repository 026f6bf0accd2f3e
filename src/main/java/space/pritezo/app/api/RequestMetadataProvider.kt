/*
 * Hands out the next client request ID or idempotency key per call.
 */
package space.pritezo.app.api

interface RequestMetadataProvider {
    fun nextClientRequestId(): String
    fun nextIdempotencyKey(): String
}
