/*
 * Holds a disconnect callback and one app; invoking it calls the callback with that stored app.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.ConnectedApp

private class ConnectedAppSectionRowsDisconnect(
    private val onDisconnect: (ConnectedApp) -> Unit,
    private val app: ConnectedApp,
) : () -> Unit {
    override fun invoke() = onDisconnect(app)
}
