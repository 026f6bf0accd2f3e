/*
 * Holds the fixed strings for the choice of whether new conversations may be shared for review,
 * with no logic or state. AiContentObservabilityPreferencePolicy reads LOAD_FAILURE when a refresh
 * fails and SAVE_FAILURE when a save fails. changedElsewhere builds its own message inline instead
 * of using a constant from here. The remaining values are display text for the title, progress,
 * the on and off states, and the longer explanation.
 */
package space.pritezo.app.ui.settings

/** Plain-language copy for the conversation review privacy choice. */
object AiContentObservabilityPreferenceCopy {
    const val TITLE = "Privacy"
    const val LOADING = "Checking your current choice…"
    const val SAVING = "SAVING your choice…"
    const val SETTING_LABEL = "Share new conversations for review"
    const val SUMMARY =
        "Choose whether new conversations can be reviewed to improve Buddy."
    const val REASSURANCE =
        "We don't sell your data, use it for targeted ads, or train our models on your conversations."
    const val LEARN_MORE_ACTION = "Learn more"
    const val LEARN_LESS_ACTION = "Show less"
    const val DETAIL =
        "Buddy stores your conversations, files, work, and memory so the relationship can continue. VXBE records content-free events, outcomes, timing, failures, usage, and cost to keep Buddy reliable and sustainable. Technical logs can also include request and network metadata, but ordinary analytics and service logs do not contain your messages. Optional conversation review is off unless you turn this on. You can also share a conversation deliberately through feedback; VXBE asks first and deletes that share during periodic cleanup after it has served its purpose. Quality signals such as frustration stay content-free. A message flagged as a possible attempt to bypass Buddy's safeguards, or as a request for help committing a crime or harming someone, may be held for review by a person at VXBE, along with the words of up to three messages before it. Because Buddy is for adults, a message in which someone says they're under 18 is held the same way. A classifier alone cannot punish your account, and anything the review doesn't confirm is deleted. AI services process messages and derived context to answer, understand media, search memory, and do requested work. VXBE-funded routes deny provider training and do not enable OpenRouter's optional prompt logging, though an underlying AI provider may keep content temporarily for security, operation, or legal requirements. Connected apps process the information needed for actions you request under their own terms."
    /**
     * ENABLED_DETAIL and DISABLED_DETAIL each fit a known choice only. While the state's
     * confirmedEnabled is still null, neither one describes it.
     */
    const val ENABLED_DETAIL =
        "On: new AI requests and responses use the optional quality-review route."
    const val DISABLED_DETAIL =
        "Off: your new conversations aren't shared for review unless you choose to share one."
    /**
     * Set by refreshFailed, which keeps whatever confirmed value was already there. The text asks
     * for a retry first because beginSave refuses to start until canEdit holds, and canEdit needs
     * a confirmed value and version.
     */
    const val LOAD_FAILURE =
        "This choice couldn't load right now. Try again before changing it."
    /**
     * Set by saveFailed, which leaves confirmedEnabled and confirmedVersion untouched, so the
     * claim that the last confirmed choice stays in place matches the state.
     */
    const val SAVE_FAILURE =
        "That change couldn't be saved, so the last confirmed choice is still in place."
}
