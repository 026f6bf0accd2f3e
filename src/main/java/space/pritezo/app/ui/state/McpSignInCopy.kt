/*
 * Fixed user-facing strings, grouped in one object so that callers share the same wording.
 */
package space.pritezo.app.ui.state

/**
 * User-facing messages for MCP sign-in failures.
 */
internal object McpSignInCopy {
    /**
     * Shown when a sign-in link has expired.
     */
    const val EXPIRED: String = "This sign-in link ran out. Ask Buddy to start a new one."
    const val UNAVAILABLE: String = "The sign-in page couldn’t open right now. Try again in a moment."
    const val BROWSER_DID_NOT_OPEN: String = "The browser couldn't open. Try again."
}
