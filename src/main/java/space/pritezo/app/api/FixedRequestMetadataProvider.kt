package space.pritezo.app.api

/**
 * @property clientRequestId Stable correlation identifier.
 * @property idempotencyKey Stable idempotency key.
 */
class FixedRequestMetadataProvider(
    private val clientRequestId: String,
    private val idempotencyKey: String,
) : RequestMetadataProvider {
    /**
     * Every call returns the same identifier, so all requests share it.
     */
    override fun nextClientRequestId(): String = clientRequestId

    /**
     * Same key on every call.
     */
    override fun nextIdempotencyKey(): String = idempotencyKey
}
