/*
 * Decoded response where handle and address may be absent (null), but addressDomain and
 * previousAddresses are required.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetBuddyEmailAddressResponseDto(
    val handle: String? = null,
    val address: String? = null,
    val addressDomain: String,
    val previousAddresses: List<BuddyPreviousEmailAddressDto>,
)
