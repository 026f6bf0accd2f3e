package space.pritezo.app.ui.state

import space.pritezo.app.ui.model.ConnectedAppConnectionOrigin

/**
 * Represents an interface with a command which refreshes connectable product apps.
 */
interface AgentConnectedAppCommands {
    /**
     * Refreshes the connectable app catalog.
     */
    fun refreshConnectedApps()

    /**
     * Starts the authorization session for one app.
     */
    fun connectApp(appId: String)

    /** Starts a connection with its explicit cause. */
    fun connectAppForRequirement(
        appId: String,
        origin: ConnectedAppConnectionOrigin,
    )

    /** Starts a connection for one interaction. */
    fun connectAppForInteraction(
        appId: String,
        interactionId: String,
    )

    /**
     * Restarts the authorization for one app.
     */
    fun restartConnectedAppAuthorization(appId: String)

    /**
     * Completes an authorization flow.
     */
    fun completeConnectedAppAuthorization(
        flowId: String,
        providerKey: String,
        connectionId: String? = null,
    )

    /**
     * Removes the connection for an app.
     */
    fun disconnectApp(appId: String)

    /**
     * Removes every connection for one app.
     */
    fun disconnectAllAppConnections(appId: String)
}
