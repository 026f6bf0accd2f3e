/*
 * Holds the fixed text of the fatal error window: headline, explanation, detail toggles, copy
 * button states and the close action.
 */
package space.pritezo.desktop

internal object DesktopFatalErrorCopy {
    const val HEADLINE = "Something went wrong"
    const val BODY = "VXBE hit a problem this window couldn't recover from, so it has to close. " +
        "Your conversations are saved. Reopen the app to keep going."
    const val SHOW_DETAILS = "Show technical details"
    const val HIDE_DETAILS = "Hide technical details"
    /**
     * Ends with a space, so text appended directly after it needs none.
     */
    const val SAVED_REPORT_PREFIX = "A copy of these details was saved to "
    const val COPY_DETAILS = "Copy details"
    const val DETAILS_COPIED = "Copied"
    const val CLOSE = "Close VXBE"
}
