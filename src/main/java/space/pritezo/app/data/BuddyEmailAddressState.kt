/*
 * Describes the email section: Hidden, Unavailable, or Available with handle, address, domain and
 * earlier addresses.
 */
package space.pritezo.app.data

sealed interface BuddyEmailAddressState {
    data object Hidden : BuddyEmailAddressState
    data object Unavailable : BuddyEmailAddressState
    /**
     * Handle and address may be null; claiming starts false and outcome null.
     */
    data class Available(
        val handle: String?,
        val address: String?,
        val addressDomain: String,
        val previousAddresses: List<BuddyPreviousEmailAddress>,
        val claiming: Boolean = false,
        val outcome: BuddyEmailClaimOutcome? = null,
    ) : BuddyEmailAddressState
}
