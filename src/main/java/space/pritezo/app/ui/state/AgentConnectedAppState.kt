package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAuthorization

/**
 * Represents an interface of connected-app state.
 */
interface AgentConnectedAppState {
    /**
     * Connected app view models.
     */
    val connectedApps: StateFlow<List<ConnectedApp>>

    /**
     * The connected-app catalog state.
     */
    val connectedAppsState: StateFlow<ScreenState<ConnectedAppsContent>>

    /**
     * The current authorization flow state.
     */
    val connectedAppAuthorization: StateFlow<ConnectedAppAuthorization?>
}
