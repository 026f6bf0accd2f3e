package space.pritezo.app.ui.settings

/**
 * User-facing copy for the texting card in settings, kept in one place rather than inline.
 */
internal object TextChannelCopy {

    /** The setting's heading in the settings list. */
    const val SETTING_LABEL = "Texting with Buddy"

    /** What the setting is, in one breath. */
    const val SETTING_DETAIL =
        "Connect your phone and you can text Buddy the same way you'd text anyone else. " +
            "Whatever you send lands in the Texting with Buddy conversation here."

    /** Label of the phone number field. */
    const val PHONE_FIELD_LABEL = "Your phone number"

    /** The field's placeholder: a number-shaped prompt. */
    const val PHONE_FIELD_HINT = "With country code, like +12065550123"

    const val REQUEST_CODE_ACTION = "Get a code"

    const val REQUEST_ANOTHER_CODE_ACTION = "Get a new code"

    const val REQUESTING_MESSAGE = "Getting you a code..."

    /** Shown when a code request fails. */
    const val REQUEST_FAILED_MESSAGE = "A code couldn't be created just now. Try that again in a moment."

    const val DISCONNECT_ACTION = "Disconnect iMessage"

    /** Title of the disconnect confirmation. */
    const val DISCONNECT_CONFIRM_TITLE = "Disconnect iMessage?"

    /** Body of the disconnect confirmation, naming the effect of disconnecting. */
    const val DISCONNECT_CONFIRM_BODY =
        "Buddy won't get texts from this number or text it anymore. " +
            "You can connect a number again anytime."

    const val DISCONNECT_CONFIRM_ACTION = "Disconnect"

    const val DISCONNECT_CANCEL_ACTION = "Cancel"

    /** Shown when a disconnect fails. */
    const val DISCONNECT_FAILED_MESSAGE = "Couldn't disconnect. Try again."

    /**
     * The line naming Buddy's number and the caption under it, or null while no non-blank
     * number is known.
     */
    fun reachBuddyDetail(buddyTextNumber: String?): String? {
        // Trimmed before the emptiness check, so a whitespace-only number hides the line, and the
        // trimmed form is what gets shown.
        val number = buddyTextNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return "Your Buddy number is $number. Your phone is connected once you've texted a code " +
            "there. You can get a new code any time."
    }

    /**
     * The instruction line once a code exists. Hidden (null) when either the number or the code
     * is missing or blank.
     */
    fun instruction(state: TextPairingState): String? {
        // Each value is trimmed and must be non-empty; if either is missing the whole instruction
        // is hidden rather than shown half-filled.
        val number = state.buddyTextNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val code = state.code?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // With code " 482913 " and number "+12065550123" this reads "Text 482913 to +12065550123
        // from the phone…".
        return "Text $code to $number from the phone you entered before the code expires. " +
            "Buddy will text to confirm when it's connected. If his reply comes from a different number, that's still Buddy."
    }
}
