/*
 * Lists the three email notice settings. Each carries the string sent over the wire, plus a label
 * and explanatory text, and fromWire turns wire strings back into choices.
 */
package space.pritezo.app.ui.settings

enum class EmailNoticeChoice(
    val wire: String,
    val label: String,
    val detail: String,
) {
    NeedsYouOnly(
        wire = "needs_you_only",
        label = "When Buddy needs you",
        detail = "Buddy emails you when he needs you, and stays quiet otherwise.",
    ),
    Everything(
        wire = "everything",
        label = "Everything",
        detail = "Buddy also emails you when work finishes or fails in conversations you started by email. " +
            "Results from the app still land here.",
    ),
    NeverFirst(
        wire = "never_first",
        label = "Never email me first",
        detail = "Buddy only replies to email you send. Everything else waits in the app.",
    ),
    ;

    companion object {
        // Unrecognized wire values fall back to this choice.
        val default: EmailNoticeChoice = NeverFirst

        /**
         * Matching is exact, so a wire value that differs only in letter case also yields the
         * default.
         */
        fun fromWire(wire: String): EmailNoticeChoice =
            entries.find { it.wire == wire } ?: default
    }
}
