/*
 * Once the first frame has rendered, checks whether a floating window placed at a saved position
 * still lies within the current screens. If it does not, the window is centered and the stored
 * floating position is cleared. The check runs once per run call, reading screen bounds and the
 * real window bounds at that moment.
 */
package space.pritezo.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

private class FloatingWindowReachabilityCheck(
    private val initialPreferences: DesktopPreferences,
    private val windowState: WindowState,
    private val preferencesStore: DesktopPreferencesStore,
    private val thisWindow: FrameWindowScope
) {
    suspend fun run() {
        // Wait for the first frame so the window has real bounds.
        withFrameNanos { }
        val hasSavedPosition = initialPreferences.floatingWindow.xDp != null &&
            initialPreferences.floatingWindow.yDp != null
        val screenBounds = desktopScreenBounds()
        // An empty screen list gives no screen information, so the window is then not treated as
        // unreachable.
        val floatingWindowIsUnreachable = screenBounds.isNotEmpty() &&
            !desktopWindowIsReachable(thisWindow.window.bounds, screenBounds)
        // All three conditions must hold: a maximized window, or one whose saved x or y is null,
        // stays where it is.
        val shouldCenter = hasSavedPosition &&
            windowState.placement == WindowPlacement.Floating &&
            floatingWindowIsUnreachable
        if (shouldCenter) {
            windowState.position = WindowPosition(Alignment.Center)
            // Clears the stored position after centering so the saved preferences no longer hold
            // the unreachable coordinates.
            preferencesStore.clearFloatingPosition()
        }
    }
}
