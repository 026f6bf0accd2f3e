/*
 * Lists the seven results a buddy email claim can end with.
 */
package space.pritezo.app.data

enum class BuddyEmailClaimOutcome {
    Claimed,
    Renamed,
    Unchanged,
    Taken,
    Reserved,
    Invalid,
    SaveFailed,
}
