/*
 * Fixed user-facing text for a screen that lists kept browser tabs and a shelf of saved links. It
 * covers the loading, offline, sign-in and refresh-failure states, plus each outcome of asking for
 * a tab to close. Two helpers build date lines, passing every date through isoDateLabel and
 * joining the parts with a bullet separator.
 */
package space.pritezo.app.ui.settings

internal object KeptBrowserTabsScreenCopy {
    const val TABS_TITLE = "Tabs Buddy is keeping"
    const val TABS_DETAIL = "Pages Buddy left open on purpose so he can come back to them."
    const val NO_TABS = "Buddy isn't keeping any tabs open."
    const val CLOSE_ACTION = "Close"
    const val CLOSING_LABEL = "Closing..."
    const val CLOSE_PENDING = "Closing when Buddy next uses his browser"
    const val SHELF_TITLE = "Links Buddy saved"
    const val SHELF_DETAIL =
        "Pages Buddy closed or saved to come back to. You can read this list here, and each link clears out on its own."
    const val NO_SHELF = "Nothing saved yet."
    const val LOADING = "Checking what Buddy has open..."
    const val OFFLINE =
        "Buddy's browser can't be checked right now. Try again when the connection settles."
    const val NEEDS_SIGN_IN = "Sign in again to see what Buddy has open."
    const val REFRESH_FAILED =
        "This list couldn't refresh, so what you see may be out of date."
    const val CLOSE_REQUESTED_REFRESH_FAILED =
        "That tab was asked to close, but the list couldn't refresh. Refresh to see where it stands."
    const val CLOSE_ALREADY_GONE = "That tab was already closed."
    const val CLOSE_NEEDS_SIGN_IN =
        "Sign in again, then ask for that tab to close."
    const val CLOSE_OFFLINE = "That didn't send. Check your connection and try again."
    const val CLOSE_FAILED = "The request to close that tab didn't go through. Try again in a moment."

    fun closeActionDescription(label: String): String = "Close the tab: $label"

    /**
     * keptAt is optional: when it is null, listOfNotNull drops the "Kept" part, so the line reads
     * just "Last used X" with no separator. When both dates are given, it reads "Kept A • Last
     * used B".
     */
    fun tabDates(
        keptAt: String?,
        idleSince: String,
    ): String =
        listOfNotNull(
            keptAt?.let { "Kept ${isoDateLabel(it)}" },
            "Last used ${isoDateLabel(idleSince)}",
        ).joinToString(" • ")

    /**
     * Both dates are required here, so the line always has two parts: "Saved A • Kept until B".
     */
    fun shelfDates(
        savedAt: String,
        expiresAt: String,
    ): String = "Saved ${isoDateLabel(savedAt)} • Kept until ${isoDateLabel(expiresAt)}"
}
