/*
 * Wraps thread creation as a no-argument function that hands the route state and the captured
 * setup flag to the renderer.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import space.pritezo.app.ui.navigation.AgentRoute

internal class CreateThreadAction(
    private val setupHoldsWorkspace: Boolean,
    private val renderer: VxbeDesktopAppRenderer,
    private val routeState: MutableState<AgentRoute>,
) : () -> Unit {
    override fun invoke() {
        renderer.createThread(routeState, setupHoldsWorkspace)
    }
}
