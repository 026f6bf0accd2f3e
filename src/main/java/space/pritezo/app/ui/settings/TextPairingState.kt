package space.pritezo.app.ui.settings

/**
 * Everything the texting card needs to render.
 */
data class TextPairingState(
    /** The raw typed phone number. Empty means nothing typed yet. */
    val phoneNumber: String = "",
    /** The number Buddy's texts come from, as reported by the pairing endpoint; null until known. */
    val buddyTextNumber: String? = null,
    /** The current pairing code, if one has been issued. */
    val code: String? = null,
    /** When [code] expires, as reported by the server. */
    val expiresAt: String? = null,
    /** Whether a code request is in flight. */
    val requesting: Boolean = false,
    /** Whether a disconnect is in flight. */
    val disconnecting: Boolean = false,
    /** A message about the last action. Null while idle. */
    val message: String? = null,
) {
    /** Whether [phoneNumber] parses as an international number. */
    val phoneNumberLooksValid: Boolean
        get() = parseTypedInternationalPhone(phoneNumber) != null

    /** A code can be requested for a valid number while nothing else is in flight. */
    val canRequestCode: Boolean
        get() = phoneNumberLooksValid && !requesting && !disconnecting
}
