/*
 * Models sign-in as a closed set of states: loading, missing configuration, unreachable restore,
 * signed out, or signed in with a session id.
 */
package space.pritezo.desktop

sealed interface DesktopAuthState {
    data object Loading : DesktopAuthState

    data class ConfigurationMissing(
        val missingValues: List<String>,
    ) : DesktopAuthState

    data class RestoreUnavailable(
        val retrying: Boolean = false,
        val message: String = "Couldn't reach sign-in. Check your connection and try again.",
    ) : DesktopAuthState

    /**
     * By default the form is not submitting and shows no message.
     */
    data class SignedOut(
        val submitting: Boolean = false,
        val message: String? = null,
    ) : DesktopAuthState

    data class SignedIn(val sessionId: String) : DesktopAuthState
}
