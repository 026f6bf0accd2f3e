/*
 * Holds the fixed user-facing messages for a quick check that asks for one exact value, as
 * compile-time string constants.
 */
package space.pritezo.app.ui.state

object QuickCheckExactValueCopy {
    /**
     * Points the user to the Continue action rather than naming the failure.
     */
    const val RETRY_AVAILABLE = "That isn’t confirmed yet. Tap Continue to retry."
    const val EMPTY = "Enter the requested detail."
    const val INVALID_EMAIL = "Enter a complete email address."
    const val SECRET_REJECTED = "That looks like a password, token, or secret. For safety, it wasn’t sent or saved."
    const val GENERIC_ANSWER_REJECTED = "Use the field in this quick check so the detail goes to the right place."
    const val SESSION_OWNER_REQUIRED = "This quick check isn’t available here. Refresh and try again."
    const val TEMPORARY_FAILURE = "That didn’t send yet. Please try again."
}
