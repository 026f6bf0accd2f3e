/*
 * Fixed user-facing text for the auth shell: ready-made messages for the loading, signed-out and
 * missing-configuration states, plus string constants for failures and the browser sign-in flow.
 * failureForCode turns a server failure code into one of three of these messages.
 */
package space.pritezo.app.auth

object AuthShellCopy {
    val loading = AuthMessageCopy(
        primary = "Getting your space ready.",
    )

    val signedOut = AuthSignedOutCopy(
        signInTitle = "Sign in to talk with Buddy.",
    )

    val missingConfig = AuthMessageCopy(
        primary = "This copy of VXBE isn't ready to sign in yet.",
        secondary = "Install the latest copy, or ask the person who shared it with you for an updated one.",
    )

    const val BROWSER_SIGN_IN_FAILURE = "That sign-in did not finish. Please try again in your browser."
    const val RESTORE_TITLE = "Signing you back in didn't work."
    const val RESTORE_RETRY_ACTION = "Try again"
    const val USE_ANOTHER_ACCOUNT_ACTION = "Use another account"
    const val SESSION_ENDED = "Your session ended. Sign in again to continue."
    const val NETWORK_FAILURE = "Couldn't reach sign-in. Check your connection and try again."
    const val DESKTOP_BROWSER_SIGN_IN_DETAIL =
        "Sign in or create your account in your browser, with the same options as account.example."
    const val DESKTOP_BROWSER_SIGN_IN_ACTION = "Continue in your browser"
    const val DESKTOP_BROWSER_SIGN_IN_WAITING =
        "Finish signing in in your browser. VXBE will continue here."
    const val DESKTOP_BROWSER_SIGN_IN_CANCEL = "Cancel sign-in"

    /**
     * Matching is exact and case-sensitive. Example: "session_expired" gives SESSION_ENDED and
     * "session_pending" gives BROWSER_SIGN_IN_FAILURE. A null code, or any code not listed, such
     * as "timeout", falls through to NETWORK_FAILURE, so callers always get a message.
     */
    fun failureForCode(code: String?): String = when (code) {
        "session_missing", "session_token_missing", "session_expired" ->
            SESSION_ENDED
        "session_pending", "session_activation_incomplete" ->
            BROWSER_SIGN_IN_FAILURE
        else -> NETWORK_FAILURE
    }
}
