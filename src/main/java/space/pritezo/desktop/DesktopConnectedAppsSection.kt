/*
 * Groups the connected-apps screen state, app list, nullable authorization, and the refresh,
 * connect and disconnect callbacks into one read-only value.
 */
package space.pritezo.desktop

import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAuthorization

/**
 * As a data class, its equality also compares the callback fields, and lambdas usually compare by
 * identity.
 */
internal data class DesktopConnectedAppsSection(
    val state: ScreenState<ConnectedAppsContent>,
    val apps: List<ConnectedApp>,
    val authorization: ConnectedAppAuthorization?,
    val onRefresh: () -> Unit,
    val onConnect: (String) -> Unit,
    val onDisconnect: (String) -> Unit,
    val onDisconnectAll: (String) -> Unit,
)
