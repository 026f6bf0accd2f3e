/*
 * Builds client request IDs and idempotency keys by prefixing the result of randomRequestSuffix()
 * with "client-" or "idem-".
 */
package space.pritezo.app.api

object DefaultRequestMetadataProvider : RequestMetadataProvider {
    override fun nextClientRequestId(): String = "client-${randomRequestSuffix()}"

    override fun nextIdempotencyKey(): String = "idem-${randomRequestSuffix()}"
}
