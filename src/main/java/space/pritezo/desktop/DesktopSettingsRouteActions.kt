/*
 * Groups the callbacks for opening a settings route and going back.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.navigation.AgentRoute

internal data class DesktopSettingsRouteActions(
    val onOpenRoute: (AgentRoute) -> Unit,
    val onBack: () -> Unit,
)
