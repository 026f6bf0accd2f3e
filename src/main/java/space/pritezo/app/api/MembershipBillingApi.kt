package space.pritezo.app.api

/**
 * Membership and billing remote contract.
 */
interface MembershipBillingApi {
    /** Fetches the billing catalog. */
    suspend fun getBillingCatalog(): GetBillingCatalogResponseDto

    /** Starts a web checkout session for a subscription. */
    suspend fun createSubscriptionCheckoutSession(
        request: CreateWebCheckoutSessionRequestDto,
        idempotencyKey: String? = null
    ): CreateWebCheckoutSessionResponseDto

    /** Starts a checkout session for credits. */
    suspend fun createCreditCheckoutSession(
        request: CreateCreditCheckoutSessionRequestDto,
        idempotencyKey: String? = null
    ): CreateWebCheckoutSessionResponseDto

    /** Creates a billing portal session. */
    suspend fun createBillingPortalSession(): CreateBillingPortalSessionResponseDto
}
