/*
 * Serializable billing plan summary. Offers default to an empty list when absent, and
 * warningThresholdBasisPoints counts hundredths of a percent, so 8000 means 80%.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
public data class BillingPlanSummaryDto(
    val planKey: String,
    val tier: String,
    val name: String,
    val description: String,
    val policyVersion: String,
    val monthlyAllowancePicoUsd: String,
    val warningThresholdBasisPoints: Int,
    val offers: List<BillingPlanOfferSummaryDto> = emptyList(),
)
