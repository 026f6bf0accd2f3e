/*
 * Holds the fixed strings for the screen where the user sets the name the assistant goes by, how
 * it should help, and personal details to keep on hand. It has no logic or state.
 */
package space.pritezo.app.ui.settings

/** User-facing copy for the Buddy name and human core. */
object BuddyCoreScreenCopy {
    const val TITLE = "How Buddy knows you"
    const val DETAIL =
        "Buddy knows these wherever you talk to him: the app, text, or email."

    const val BUDDY_NAME_TITLE = "What Buddy goes by"
    const val BUDDY_NAME_LABEL = "What you call Buddy"
    const val BUDDY_NAME_SUPPORT = "Buddy answers to this name everywhere you chat."
    const val SAVE_BUDDY_NAME_ACTION = "Save name"
    /**
     * The name messages speak in the first person, as the assistant, while the rest of this
     * screen's copy talks about it in the third person.
     */
    const val BUDDY_NAME_SAVED = "Saved. I'll go by that from now on."
    const val BUDDY_NAME_REQUIRED = "I need a name to go by. Type one and save it again."
    /**
     * The 60-character limit lives only in this sentence, and nothing in this object checks a
     * name's length, so changing the accepted length means editing this text too.
     */
    const val BUDDY_NAME_TOO_LONG =
        "That name is longer than I can save. Keep it to 60 characters or fewer."

    const val INSTRUCTIONS_TITLE = "How you and Buddy work together"
    const val INSTRUCTIONS_LABEL = "How Buddy should help you"
    const val INSTRUCTIONS_SUPPORT =
        "This shapes how Buddy talks and works with you. It doesn't change what he's allowed to do."

    const val HUMAN_CORE_TITLE = "Your basics with Buddy"
    const val HUMAN_CORE_SUPPORT = "Add what you'd like Buddy to always have on hand."
    const val ABOUT_YOU_LABEL = "About you"
    const val ABOUT_YOU_SUPPORT = "A short sense of who you are and what matters to you."
    const val PREFERRED_NAME_LABEL = "What Buddy should call you"
    const val LANGUAGE_LABEL = "Language"
    const val TIMEZONE_LABEL = "Timezone"
    const val ACCESSIBILITY_NEEDS_LABEL = "Accessibility needs"
    const val COMMUNICATION_PREFERENCES_LABEL = "General communication preferences"
    const val GLOBAL_FACTS_LABEL = "Facts for every chat"
    /**
     * The one-fact-per-line wording is the only guidance on this field's format given here.
     */
    const val GLOBAL_FACTS_SUPPORT =
        "One fact per line. Add only facts you explicitly want Buddy to have in every chat."
    const val SAVE_HUMAN_CORE_ACTION = "Save this"
    const val LOADING = "LOADING how Buddy knows you…"
    const val NEEDS_SIGN_IN = "Sign in again to update these details."
}
