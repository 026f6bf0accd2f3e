/*
 * Possible results of requesting an MCP sign-in link.
 */
package space.pritezo.app.data

sealed interface McpSignInLinkOutcome {
    class Ready(val url: String) : McpSignInLinkOutcome {
        /**
         * String form leaves out the url.
         */
        override fun toString(): String = "Ready"
    }
    data object Expired : McpSignInLinkOutcome
    data object AlreadyHandled : McpSignInLinkOutcome
    data object Unavailable : McpSignInLinkOutcome
}
