package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Previous e-mail address of a buddy that still accepts mail for a limited time.
 *
 * @param handle Previous handle.
 * @param address Full previous address.
 * @param acceptsMailUntil Instant until which mail sent to [address] is still accepted.
 */
@Serializable
data class BuddyPreviousEmailAddressDto(
    val handle: String,
    val address: String,
    val acceptsMailUntil: String,
)
