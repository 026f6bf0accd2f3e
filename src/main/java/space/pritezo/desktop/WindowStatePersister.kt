/*
 * Watches window size, position and placement, and saves window state once changes settle for the
 * debounce interval. While the window is floating, it also refreshes lastFloatingWindow, so the
 * last floating geometry is kept after the placement changes.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private class WindowStatePersister(
    private val windowState: WindowState,
    private val lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences>,
    private val preferencesStore: DesktopPreferencesStore
) {
    suspend fun run() {
        // snapshotFlow emits whenever any of the three values changes, and collectLatest cancels
        // an unfinished block when the next emission arrives.
        snapshotFlow { Triple(windowState.size, windowState.position, windowState.placement) }
            .collectLatest { (_, _, placement) ->
                if (placement == WindowPlacement.Floating) {
                    // A null result leaves the previous floating preferences in place.
                    windowState.floatingWindowPreferencesOrNull()?.let { last ->
                        lastFloatingWindow.value = last
                    }
                }
                // Debounce: a newer window change cancels this save.
                delay(WINDOW_STATE_PERSIST_DEBOUNCE_MILLIS)
                persistWindowState(preferencesStore, windowState, lastFloatingWindow)
            }
    }
}
