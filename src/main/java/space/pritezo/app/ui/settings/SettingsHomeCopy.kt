package space.pritezo.app.ui.settings

/**
 * Strings owned by the Settings home: the index itself and its
 * "needs a look" entries.
 */
internal object SettingsHomeCopy {
    const val INDEX_TITLE = "Settings"
    const val SEARCH_LABEL = "Find a setting"
    const val SEARCH_EMPTY = "Nothing matches. Try \"memory\", \"apps\", or \"asking\"."
    const val START_HERE_TITLE = "Buddy and you"
    const val START_HERE_DETAIL = "How Buddy works for you, and everything you can change."
    const val ATTENTION_TITLE = "Needs a look"
    const val ALL_CALM = "You're all caught up."

    fun finishConnectingAttention(appName: String): String = "Finish connecting $appName"

    /**
     * Only a count of exactly 1 is singular, so 0 reads "0 scheduled jobs need a look".
     */
    fun scheduledAttention(count: Int): String = if (count == 1) {
        "1 scheduled job needs a look"
    } else {
        "$count scheduled jobs need a look"
    }
}
