/*
 * Serializable reply: an absent handle or address decodes as null, but addressDomain,
 * previousAddresses and outcome are required fields.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ClaimBuddyEmailAddressResponseDto(
    val handle: String? = null,
    val address: String? = null,
    val addressDomain: String,
    val previousAddresses: List<BuddyPreviousEmailAddressDto>,
    val outcome: String,
)
