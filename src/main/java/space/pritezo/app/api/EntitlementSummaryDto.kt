/*
 * Describes an entitlement summary as a serializable value in which every field has a default.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null, or to false for buddyAccess, so even an empty JSON object parses.
 */
@Serializable
data class EntitlementSummaryDto(
    val tier: String? = null,
    val label: String? = null,
    val buddyAccess: Boolean = false,
    val status: String? = null,
    val source: String? = null,
    val version: Long? = null,
    val productId: String? = null,
    val offerId: String? = null,
    val expiresAt: String? = null,
    val willRenew: Boolean? = null,
    val verifiedAt: String? = null,
)
