/*
 * Holds display-ready data for one connected app. When no count is passed, activeConnectionCount
 * comes from lifecycle: 1 for Connected, 0 otherwise. The two flags below read only that count.
 */
package space.pritezo.app.ui.model

/** Presentation entity for one connected app. */
data class ConnectedApp(
    val id: String,
    val name: String,
    val lifecycle: ConnectedAppLifecycle,
    val whatItCanDo: String,
    val lastUsedLabel: String? = null,
    val kindLabel: String = "App",
    val connectionRequirement: ConnectionRequirement = ConnectionRequirement.Account,
    val setupKind: ConnectedAppSetupKind = ConnectedAppSetupKind.Other,
    val iconKey: String? = null,
    val iconUrl: String? = null,
    val availability: ConnectedAppAvailability = ConnectedAppAvailability.Connectable,
    val operationMessage: String? = null,
    val activeConnectionCount: Int = if (lifecycle == ConnectedAppLifecycle.Connected) 1 else 0,
) {
    /**
     * Any positive count marks the app connected, even when an explicit count disagrees with
     * lifecycle.
     */
    val isConnected: Boolean get() = activeConnectionCount > 0

    /**
     * With the default count (at most 1) this stays false, so only an explicitly passed count of 2
     * or more makes it true.
     */
    val requiresMultipleConnectionRecovery: Boolean get() = activeConnectionCount > 1
}
