/*
 * Serializable credit pack record: key, currency, price in minor units, and granted amount held as
 * text.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BillingCreditPackSummaryDto(
    val creditPackKey: String,
    val currency: String,
    val unitAmountMinor: Long,
    val grantedPicoUsd: String,
)
