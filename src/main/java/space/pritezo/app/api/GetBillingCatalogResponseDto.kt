package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * @property catalogVersion Catalog version.
 * @property configured Whether billing is configured.
 * @property plans Billing plans.
 * @property creditPacks Credit packs.
 */
@Serializable
data class GetBillingCatalogResponseDto(
    val catalogVersion: String,
    val configured: Boolean,
    val plans: List<BillingPlanSummaryDto> = emptyList(),
    val creditPacks: List<BillingCreditPackSummaryDto> = emptyList(),
)
