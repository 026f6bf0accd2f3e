/*
 * Serializable payload for one plan's allowance over a period, with the amounts carried as strings
 * and the consumed and warning-threshold values as integers.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CommercialAllowancePeriodBalanceDto(
    val planKey: String,
    val periodStart: String,
    val periodEnd: String,
    val allowancePicoUsd: String,
    val consumedPicoUsd: String,
    val consumedBasisPoints: Int,
    val warningThresholdBasisPoints: Int,
    val status: String,
)
