/*
 * Holds the single handle string, serialized with kotlinx.serialization as a request body.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ClaimBuddyEmailAddressRequestDto(
    val handle: String,
)
