/*
 * Fixed text for a memory screen covering saved items, the forget and reword flows with their
 * confirmations, withheld items and a section of user-given names. Helpers turn raw kind and
 * status strings into readable labels. They join the label or date parts with a bullet and leave
 * out any part that is absent.
 */
package space.pritezo.app.ui.settings

internal object MemoryScreenCopy {
    const val TITLE = "What I remember"
    const val DETAIL =
        "I can keep useful context from our time together and show what shaped it."
    const val EMPTY_DETAIL =
        "As we work together I may save useful facts and preferences automatically. They will show up here."
    const val AUTOMATIC_ADMISSION_DETAIL =
        "This helps Buddy understand you. It never gives him permission to act for you."
    const val FORGET_ACTION = "Forget"
    const val LOADING_DETAIL = "Checking what Buddy remembers."
    const val SIGN_IN_DETAIL = "Sign in again, then refresh this page."
    const val CONFIRM_FORGET_TITLE = "Forget this?"
    const val CONFIRM_FORGET_DETAIL =
        "This removes it from what Buddy remembers. It cannot be restored from this screen."
    const val CONFIRM_FORGET_ACTION = "Yes, forget it"
    const val CANCEL_ACTION = "Cancel"
    const val FORGETTING_LABEL = "Forgetting\u2026"
    const val CORRECT_ACTION = "Reword"
    const val CORRECTING_LABEL = "Saving\u2026"
    const val CORRECT_TITLE = "Say it the right way"
    const val CORRECT_DETAIL =
        "Put this in your own words and I'll go by your version."
    const val CORRECT_CONFIRM_ACTION = "Save"
    const val WITHHELD_SUMMARY = "Saved, not shown yet"
    const val WITHHELD_DETAIL =
        "I'm still sorting this one out, so it's hidden for now. You can still forget it."
    const val SHORTHANDS_SECTION = "Names you gave me"
    const val SHORTHANDS_DETAIL =
        "Tell me who or what a name means and you'll only have to say it once. Only the names show here. What they stand for stays private to your account."
    const val SHORTHAND_REMOVE_ACTION = "Remove"
    const val SHORTHAND_REMOVING_LABEL = "Removing\u2026"
    const val CONFIRM_REMOVE_SHORTHAND_TITLE = "Remove this name?"
    const val CONFIRM_REMOVE_SHORTHAND_DETAIL =
        "I will stop filling this in for you, and you can tell me again any time."
    const val CONFIRM_REMOVE_SHORTHAND_ACTION = "Yes, remove it"

    /**
     * Matching is case-insensitive through lowercase(), so "EMAIL" gives "Email". Any kind not
     * listed, including an empty string, falls back to "Saved name".
     */
    fun shorthandKindLabel(parameterKind: String): String =
        when (parameterKind.lowercase()) {
            "destination" -> "Destination"
            "account" -> "Account"
            "email" -> "Email"
            "channel" -> "Channel"
            "contact" -> "Contact"
            else -> "Saved name"
        }

    fun shorthandDates(
        savedAt: String,
        lastUsedAt: String?,
    ): String =
        buildList {
            add("Saved ${isoDateLabel(savedAt)}")
            // A null lastUsedAt adds nothing, leaving just "Saved A". Otherwise the result is
            // "Saved A • Last used B".
            lastUsedAt?.let { add("Last used ${isoDateLabel(it)}") }
        }.joinToString(" • ")

    fun detailLabel(
        kind: String,
        interpretationKind: String,
        lifecycleStatus: String?,
    ): String {
        // Order decides ties: kind "open_loop" is checked first, so an item that is also
        // "relational_feedback" reads "Following up". Both comparisons ignore case.
        val kindLabel =
            when {
                kind.equals("open_loop", ignoreCase = true) -> "Following up"
                interpretationKind.equals("relational_feedback", ignoreCase = true) ->
                    "How we work together"
                else -> "Something Buddy learned"
            }
        // A null or unrecognised status maps to null, so no lifecycle part is shown.
        val lifecycleLabel =
            when (lifecycleStatus?.lowercase()) {
                "expired" -> "No longer current"
                "corrected" -> "Replaced by a correction"
                "resolved" -> "Resolved"
                "open" -> "Still open"
                "cancelled" -> "Called off"
                else -> null
            }
        // Example: kind "fact", interpretationKind "relational_feedback" and status "RESOLVED"
        // give "How we work together • Resolved". With a null status, the result is just "How we
        // work together".
        return listOfNotNull(kindLabel, lifecycleLabel).joinToString(" • ")
    }
}
