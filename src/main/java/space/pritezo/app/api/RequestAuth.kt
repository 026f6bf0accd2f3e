/*
 * Groups a token, client request ID and an optional idempotency key.
 */
package space.pritezo.app.api

data class RequestAuth(
    val token: String,
    val clientRequestId: String,
    val idempotencyKey: String?,
)
