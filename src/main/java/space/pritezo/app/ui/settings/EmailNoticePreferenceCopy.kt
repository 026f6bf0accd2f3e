/*
 * Holds the fixed English text for the email notice setting, with one helper that builds a
 * sentence giving Buddy's address.
 */
package space.pritezo.app.ui.settings

internal object EmailNoticePreferenceCopy {
    const val SETTING_LABEL = "Email me when Buddy needs you"

    const val SETTING_DETAIL =
        "This is for email Buddy sends on his own. While your plan is active, he'll write " +
            "back when you email him from the address on your account."

    const val SAVING_MESSAGE = "Saving your choice..."
    /**
     * This message says the previous choice is back, so it fits only when the caller restores the
     * earlier choice after a failed save.
     */
    const val SAVE_FAILED_MESSAGE = "That email choice didn't save, so the previous choice is back for now."

    const val ALWAYS_VISIBLE_DETAIL =
        "Whatever you pick, anything Buddy needs still shows up here in the app."

    // Null when the Buddy address is missing or blank.
    fun reachBuddyDetail(buddyEmailAddress: String?): String? =
        buddyEmailAddress?.trim()?.takeIf(String::isNotEmpty)?.let { address ->
            "You can email Buddy at $address."
        }
}
