package space.pritezo.app.ui.settings

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.TimeZone

import space.pritezo.app.data.BuddyEmailClaimOutcome
import space.pritezo.app.ui.state.toShortLabel

/**
 * Display strings and sentence builders for the Buddy email address settings; the outcome helpers
 * map every claim outcome.
 */
object BuddyEmailAddressCopy {
    //: User-facing title for the Buddy email address section in settings.
    const val TITLE = "Email address"

    //: User-facing label for the name field.
    const val NAME_LABEL = "Name"

    //: Primary action for choosing Buddy's first email name.
    const val CLAIM_ACTION = "Claim"

    //: Primary action for changing an already-claimed Buddy name.
    const val CHANGE_ACTION = "Change"

    //: Shown when saving the Buddy email name failed.
    const val SAVE_FAILED = "Couldn't save that just now. Try again in a moment."

    //: The requested Buddy email name is held by someone else.
    const val TAKEN = "That name belongs to someone else. Try another."

    //: The requested Buddy email name is not available.
    const val RESERVED = "That name isn't available. Try another."

    //: Shown for an unsupported Buddy email name.
    const val INVALID = "Use 3 to 30 lowercase letters, numbers, dots, or dashes, starting with a letter."

    //: Intro line describing a Buddy's email address before a name has been claimed.
    //: `%1` is the Buddy's name.
    fun introLine(buddyName: String): String =
        "Give $buddyName his own email address. Email it from your address and it reaches him."

    //: Settings line showing the Buddy's current address.
    //: `%1` is the Buddy's name, `%2` is the claimed address.
    fun claimedLine(buddyName: String, address: String): String =
        "$buddyName's address is $address."

    //: Short helper explaining that names are retained after a rename.
    //: `%1` is the Buddy's name.
    fun keepNote(buddyName: String): String =
        "Once you pick a name it stays yours. If you change it, the old address keeps reaching " +
            "$buddyName for 90 days and is never given to anyone else."

    //: Shown when the Buddy's address could not be loaded.
    //: `%1` is the Buddy's name.
    fun unavailableLine(buddyName: String): String =
        "Couldn't load $buddyName's address just now. Try again in a moment."

    //: Preview line showing the exact address that will be claimed as the user types.
    //: `%1` is the local-part being typed, `%2` is the Buddy-email domain.
    fun previewAddress(typedName: String, addressDomain: String): String {
        // Trims and lowercases so the preview shows the form being claimed, e.g. " Ada.B "
        // previews as "ada.b@" plus the domain.
        val localPart = typedName.trim().lowercase()
        return "$localPart@$addressDomain"
    }

    //: Note about a previous address that still accepts mail for a while.
    //: `%1` is the previous address, `%2` is the Buddy's name,
    //: and `%3` is a short local-time date.
    fun previousAddressLine(
        address: String,
        buddyName: String,
        acceptsMailUntil: String,
        now: Instant = Clock.System.now(),
        timeZone: TimeZone = TimeZone.currentSystemDefault(),
    ): String = "$address still reaches $buddyName until ${acceptsMailUntil.toShortLabel(now, timeZone)}."

    //: The single user-facing sentence for an email-claim outcome.
    //: `%1` is the Buddy's name; `%2` is the saved address, when the Buddy has one.
    fun outcomeLine(
        outcome: BuddyEmailClaimOutcome,
        buddyName: String,
        address: String?,
    ): String = when (outcome) {
        // Claimed and Renamed need the saved address for their sentence; with a null address they
        // show SAVE_FAILED instead.
        BuddyEmailClaimOutcome.Claimed ->
            address?.let { "$it is $buddyName's now." } ?: SAVE_FAILED
        BuddyEmailClaimOutcome.Renamed ->
            address?.let { "$buddyName's address is now $it." } ?: SAVE_FAILED
        BuddyEmailClaimOutcome.Unchanged -> "That's already $buddyName's address."
        BuddyEmailClaimOutcome.Taken -> TAKEN
        BuddyEmailClaimOutcome.Reserved -> RESERVED
        BuddyEmailClaimOutcome.Invalid -> INVALID
        BuddyEmailClaimOutcome.SaveFailed -> SAVE_FAILED
    }

    /**
     * Exhaustive with no else branch, so adding an outcome will not compile until it is marked as
     * error or not.
     */
    fun outcomeIsError(outcome: BuddyEmailClaimOutcome): Boolean =
        when (outcome) {
            BuddyEmailClaimOutcome.Claimed,
            BuddyEmailClaimOutcome.Renamed,
            BuddyEmailClaimOutcome.Unchanged,
            -> false

            BuddyEmailClaimOutcome.Taken,
            BuddyEmailClaimOutcome.Reserved,
            BuddyEmailClaimOutcome.Invalid,
            BuddyEmailClaimOutcome.SaveFailed,
            -> true
        }
}
