/*
 * Recomputes the current route from buddy access flags captured at construction when it runs as a
 * suspend block, and ignores the scope argument.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.ui.navigation.AgentRoute

private class BuddyAccessRouteUpdate(
    private val buddyAccessResolved: Boolean,
    private val hasBuddyAccess: Boolean,
    private val routeState: MutableState<AgentRoute>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The current route is read at run time, so the result builds on whatever route is active
        // then, not when this object was made.
        routeState.value =
            desktopRouteForBuddyAccess(
                currentRoute = routeState.value,
                buddyAccessResolved = buddyAccessResolved,
                hasBuddyAccess = hasBuddyAccess,
            )
    }
}
