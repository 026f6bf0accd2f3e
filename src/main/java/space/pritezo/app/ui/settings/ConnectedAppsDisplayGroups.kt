package space.pritezo.app.ui.settings

import space.pritezo.app.ui.model.ConnectedApp

/**
 * The Connected Apps screen's four user-facing groups.
 */
internal data class ConnectedAppsDisplayGroups(
    val connected: List<ConnectedApp>,
    val suggested: List<ConnectedApp>,
    val library: List<ConnectedApp>,
    val advanced: List<ConnectedApp>,
)
