/*
 * Serializable payload with a required account plus optional contact, entitlement and setup
 * details.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take their defaults, so billing management reads false.
 */
@Serializable
data class GetMeResponseDto(
    val account: MeAccountDto,
    val buddyEmailAddress: String? = null,
    val buddyTextNumber: String? = null,
    val entitlement: EntitlementSummaryDto? = null,
    val billingManagementAvailable: Boolean = false,
    val setup: AccountSetupStateDto? = null,
)
