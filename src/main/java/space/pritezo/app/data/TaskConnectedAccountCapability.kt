/*
 * Declares the suspend operations for connected provider accounts: refreshing the list, starting a
 * connection, confirming it by flow id, and disconnecting one or all connections for a provider
 * key.
 */
package space.pritezo.app.data

interface TaskConnectedAccountCapability {
    suspend fun refreshConnectedApps()

    suspend fun connectProvider(
        providerKey: String,
        origin: ConnectedAppConnectionOrigin? = null,
    ): ConnectedAccountConnectOutcome?

    suspend fun confirmConnectedProvider(
        flowId: String,
        providerKey: String,
        connectionId: String? = null,
    ): ConnectedAppConnectionOrigin?

    suspend fun disconnectProvider(providerKey: String)

    suspend fun disconnectAllProviderConnections(providerKey: String)
}
