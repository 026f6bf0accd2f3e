/*
 * Delays the native file dialog prewarm until two frames have been produced.
 */
package space.pritezo.desktop

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.withContext

internal suspend fun prewarmFileDialog(renderer: DesktopWorkspaceWindowRenderer) {
    // Wait two frames before warming up.
    withFrameNanos { }
    withFrameNanos { }
    // Runs the prewarm on the renderer's IO dispatcher.
    withContext(renderer.ioDispatcher) {
        DesktopNativeFileDialog.prewarm()
    }
}
