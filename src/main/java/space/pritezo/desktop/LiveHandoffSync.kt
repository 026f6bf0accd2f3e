/*
 * Matches the selected live handoff route against the latest handoff projection when it runs as a
 * suspend block. It either opens the handoff or tears it down and returns to Home.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.ui.navigation.AgentRoute

internal class LiveHandoffSync(
    private val liveHandoffRoute: AgentRoute.LiveHandoff?,
    private val renderer: VxbeDesktopAppRenderer,
    private val liveHandoffState: State<LiveHandoffViewState>,
    private val routeState: MutableState<AgentRoute>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no handoff route selected there is nothing to match, so the block returns without
        // changing anything.
        val selectedHandoff = liveHandoffRoute ?: return
        val projection = liveHandoffState.value.liveHandoff
        // Keep the handoff open only while the projection still matches the selected route and can be opened.
        if (projection?.handoffId == selectedHandoff.handoffId && projection.canOpen) {
            renderer.experience.openLiveHandoff()
        } else {
            // Teardown closes the runtime, then the experience, then resets the route to Home. A
            // null projection, a different handoff id or a projection that cannot open all reach
            // this branch.
            renderer.liveHandoffRuntime.closeHandoff()
            renderer.experience.closeLiveHandoff()
            routeState.value = AgentRoute.Home
        }
    }
}
