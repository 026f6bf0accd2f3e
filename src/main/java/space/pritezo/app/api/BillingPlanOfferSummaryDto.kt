/*
 * Serializable plan offer record: key, interval with its count, currency, and price in minor
 * units.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BillingPlanOfferSummaryDto(
    val offerKey: String,
    val interval: String,
    val intervalCount: Int,
    val currency: String,
    val unitAmountMinor: Long,
)
