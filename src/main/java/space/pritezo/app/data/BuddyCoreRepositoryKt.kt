@file:JvmName("BuddyCoreRepositoryKt")

package space.pritezo.app.data

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.BuddyPreviousEmailAddressDto
import space.pritezo.app.api.GetBuddyEmailAddressResponseDto

/**
 * Upper bound on a buddy display name's length, in characters.
 */
const val BUDDY_DISPLAY_NAME_MAX_LENGTH: Int = 60

// Convert the response DTO into the available address state.
internal fun GetBuddyEmailAddressResponseDto.toAvailableState(): BuddyEmailAddressState.Available =
    BuddyEmailAddressState.Available(
        handle = handle,
        address = address,
        addressDomain = addressDomain,
        previousAddresses = previousAddresses.map { it.toDomain() },
    )

/**
 * Field-for-field copy; no conversion is applied to acceptsMailUntil.
 */
internal fun BuddyPreviousEmailAddressDto.toDomain(): BuddyPreviousEmailAddress =
    BuddyPreviousEmailAddress(
        address = address,
        acceptsMailUntil = acceptsMailUntil,
    )

// An upgrade-required error hides the address; any other error means it
// could not be read.
internal fun ApiError.toUnreadableEmailState(): BuddyEmailAddressState =
    if (this is ApiError.UpgradeRequired) BuddyEmailAddressState.Hidden
    else BuddyEmailAddressState.Unavailable

// Map the server's outcome string; a claim over an existing address counts as a rename.
internal fun claimOutcome(wire: String, hadAddress: Boolean): BuddyEmailClaimOutcome =
    when (wire) {
        "unchanged" -> BuddyEmailClaimOutcome.Unchanged
        "reserved" -> BuddyEmailClaimOutcome.Reserved
        "taken" -> BuddyEmailClaimOutcome.Taken
        "claimed" -> if (hadAddress) BuddyEmailClaimOutcome.Renamed else BuddyEmailClaimOutcome.Claimed
        "invalid" -> BuddyEmailClaimOutcome.Invalid
        else -> BuddyEmailClaimOutcome.SaveFailed
    }
