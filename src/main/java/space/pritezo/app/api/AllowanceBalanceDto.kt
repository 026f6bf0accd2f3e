/*
 * Serializable balance snapshot for one account, with every pico-USD amount and timestamp carried
 * as a string.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Only expiresNextAt and currentPlanPeriod have defaults, so decoding fails if any other field is
 * missing.
 */
@Serializable
data class AllowanceBalanceDto(
    val accountId: String,
    val currency: String,
    val availablePicoUsd: String,
    val reservedPicoUsd: String,
    val grantedPicoUsd: String,
    val settledPicoUsd: String,
    val expiresNextAt: String? = null,
    val currentPlanPeriod: CommercialAllowancePeriodBalanceDto? = null,
    val policyVersion: String,
    val computedAt: String,
)
