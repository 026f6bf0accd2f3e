/*
 * Groups the request, flow, provider and optional connection identifiers of one connected-app
 * completion.
 */
package space.pritezo.desktop

data class DesktopConnectedAppCompletion(
    val requestId: String,
    val flowId: String,
    val providerKey: String,
    val connectionId: String?,
)
