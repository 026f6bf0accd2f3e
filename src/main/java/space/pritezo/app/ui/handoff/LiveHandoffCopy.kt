/*
 * Holds the fixed wording for the live handoff panel and picks a title, an open action and a
 * reason sentence from a LiveHandoffProjectionModel. Mode, reason and surface are compared as raw
 * strings. Any value that matches none of the known strings falls back to the watch wording, a
 * generic reason line or the browser label, so new server values still produce text.
 */
package space.pritezo.app.ui.handoff

import space.pritezo.app.data.LiveHandoffProjectionModel

internal object LiveHandoffCopy {
    const val PANEL_LABEL = "Live view"
    const val WATCH_TITLE = "Watch Buddy work"
    const val TAKE_OVER_TITLE = "Take over Buddy's screen"
    const val WATCH_ACTION = "Watch Buddy"
    const val TAKE_OVER_ACTION = "Take over"
    const val RETRY_ACTION = "Try again"
    const val BACK_TO_CHAT_ACTION = "Back to chat"
    const val LOADING_LABEL = "Opening Buddy's live view…"
    const val WATCH_MODE_LABEL = "Watch Buddy"
    const val TAKE_OVER_MODE_LABEL = "Take over"
    const val WATCH_MODE_DETAIL = "You can watch Buddy work here. Touch is off while Buddy has control."
    const val TAKE_OVER_MODE_DETAIL =
        "Buddy's screen is ready for you. When you're finished, return to chat and choose Done or Cancel."
    const val OPEN_FAILED_MESSAGE = "That live view couldn't open. Try again from this thread."
    const val OPEN_CONNECTION_FAILED_MESSAGE =
        "That live view couldn't open while the connection is unsettled. Try again from this thread."
    const val OPEN_SIGN_IN_REQUIRED_MESSAGE = "Sign in again before opening that live view."
    const val DESKTOP_VIEW_UNAVAILABLE_MESSAGE =
        "This desktop can't open the protected live view right now. Return to chat and try again."

    /**
     * Only the exact mode "take_over" gets take-over wording; any other mode, including an empty
     * or unexpected one, reads as watching.
     */
    fun title(liveHandoff: LiveHandoffProjectionModel): String =
        if (liveHandoff.mode == "take_over") TAKE_OVER_TITLE else WATCH_TITLE

    fun openAction(liveHandoff: LiveHandoffProjectionModel): String =
        if (liveHandoff.mode == "take_over") TAKE_OVER_ACTION else WATCH_ACTION

    /**
     * Matches the reason code to one sentence. The two explicit reasons name the surface through
     * surfaceLabel, and an unrecognized reason gets the generic closing line.
     */
    fun reasonDetail(liveHandoff: LiveHandoffProjectionModel): String = when (liveHandoff.reason) {
        "explicit_takeover" -> "You asked to take over Buddy's ${liveHandoff.surfaceLabel()}."
        "explicit_watch" -> "You asked to watch Buddy work in his ${liveHandoff.surfaceLabel()}."
        "automation_recovery" -> "Buddy got stuck on this screen and needs a quick hand."
        "visual_choice" -> "Buddy needs your eyes for a choice that isn't reliable to make from page text alone."
        "human_verification" -> "This step needs a quick human check before Buddy can continue."
        "authentication" -> "Buddy needs you to finish a sign-in that an app connection can't handle."
        "sensitive_input" -> "Enter it here instead of sending it in chat."
        else -> "Buddy has a live view ready for this step."
    }

    /**
     * Anything other than exactly "desktop" is called "browser", so a surface of "Desktop" or
     * "phone" still reads "browser".
     */
    private fun LiveHandoffProjectionModel.surfaceLabel(): String =
        if (surface == "desktop") "desktop" else "browser"
}
