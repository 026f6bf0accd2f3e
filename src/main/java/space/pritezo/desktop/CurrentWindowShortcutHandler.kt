/*
 * Sends each key event to the shared app-shortcut handler, binding its create-thread, find-thread,
 * tab-navigation and back actions to renderer calls that act on this window's route state.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import space.pritezo.app.ui.navigation.AgentRoute

internal class CurrentWindowShortcutHandler(
    private val routeState: MutableState<AgentRoute>,
    private val setupHoldsWorkspace: Boolean,
    private val renderer: VxbeDesktopAppRenderer,
    private val threadSearchRequestId: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The route is read once per key event, but the bound actions still update routeState
        // directly.
        val route = routeState.value
        return desktopHandleAppShortcut(
            event,
            route,
            { renderer.createThread(routeState, setupHoldsWorkspace) },
            { renderer.findThread(routeState, threadSearchRequestId) },
            { tab -> renderer.navigateTo(routeState, tab.route) },
            { renderer.goBack(routeState) }
        )
    }
}
