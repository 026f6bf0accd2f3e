/*
 * Holds the provider key and interaction id of one pending connection request.
 */
package space.pritezo.desktop

data class DesktopPendingConnectionRequest(
    val providerKey: String,
    val interactionId: String,
)
