package space.pritezo.desktop

/** Names a Clerk request in diagnostics. */
enum class DesktopClerkEndpoint(val diagnosticName: String) {
    /**
     * The diagnosticName labels are snake_case and stay apart from the constant names.
     */
    ClientRead("client_read"),
    SignIn("sign_in"),
    SessionTouch("session_touch"),
    SessionTokens("session_tokens"),
    SessionRemove("session_remove"),
}
