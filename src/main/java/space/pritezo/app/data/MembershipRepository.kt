/*
 * Wraps the billing API for catalog loading, subscription checkout and opening the billing portal.
 */
package space.pritezo.app.data

import space.pritezo.app.api.CreateBillingPortalSessionResponseDto
import space.pritezo.app.api.CreateWebCheckoutSessionRequestDto
import space.pritezo.app.api.CreateWebCheckoutSessionResponseDto
import space.pritezo.app.api.GetBillingCatalogResponseDto
import space.pritezo.app.api.MembershipBillingApi

internal class MembershipRepository(private val api: MembershipBillingApi) {
    suspend fun loadCatalog(): GetBillingCatalogResponseDto = api.getBillingCatalog()

    /**
     * Blank keys throw IllegalArgumentException before any request; the keys are sent trimmed, so
     * " pro " goes out as "pro".
     */
    suspend fun beginSubscriptionCheckout(planKey: String, offerKey: String, idempotencyKey: String): CreateWebCheckoutSessionResponseDto {
        require(planKey.isNotBlank()) { "billing_plan_key_required" }
        require(offerKey.isNotBlank()) { "billing_offer_key_required" }
        require(idempotencyKey.isNotBlank()) { "billing_idempotency_key_required" }
        return api.createSubscriptionCheckoutSession(CreateWebCheckoutSessionRequestDto(planKey.trim(), offerKey.trim()), idempotencyKey.trim())
    }

    /**
     * No local checks; the API's response is returned directly.
     */
    suspend fun openManagementPortal(): CreateBillingPortalSessionResponseDto =
        api.createBillingPortalSession()
}
