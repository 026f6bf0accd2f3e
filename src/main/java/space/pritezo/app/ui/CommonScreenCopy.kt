/*
 * Holds shared user-facing text for common actions, status labels, and the setup gate with its
 * retry state; setupGateOpenFailed is the only entry that builds its text at run time.
 */
package space.pritezo.app.ui

object CommonScreenCopy {
    const val APP_TITLE = "VXBE"
    const val BUDDY_NAME = "Buddy"
    const val BACK_ACTION = "Back"
    const val REFRESH_ACTION = "Refresh"
    const val SEND_ACTION = "Send"
    const val STOP_RESPONSE_ACTION = "Stop Buddy"
    const val SIGN_OUT_ACTION = "Sign out"
    const val NOW_LABEL = "Now"
    const val THINKING_LABEL = "Buddy's on it"
    const val SETUP_GATE_TITLE = "Finish setup"
    const val SETUP_GATE_DETAIL =
        "Meet Buddy and finish setting up in your browser. This screen updates when you're done."
    const val SETUP_GATE_ACTION = "Continue in your browser"
    const val SETUP_GATE_PRIVACY_ACTION = "Privacy"
    /**
     * Puts the given address into the message, so the person can still reach it by hand when the
     * browser can't be opened.
     */
    fun setupGateOpenFailed(address: String): String =
        "Couldn't open your browser. Go to $address."
    const val SETUP_RETRY_TITLE = "Couldn't check your setup"
    const val SETUP_RETRY_NETWORK_DETAIL = "Check your connection and try again."
    const val SETUP_RETRY_SERVER_DETAIL = "Try again in a moment."
    const val SETUP_RETRY_ACTION = "Try again"
}
