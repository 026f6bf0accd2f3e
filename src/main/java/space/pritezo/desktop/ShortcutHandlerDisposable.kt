/*
 * When the Compose effect ends, clears the installed key handler from the renderer's window
 * shortcut dispatcher, passing the exact function instance it holds.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

internal class ShortcutHandlerDisposable(
    private val renderer: VxbeDesktopAppRenderer,
    private val installedHandler: (KeyEvent) -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        renderer.windowShortcutDispatcher.clear(installedHandler)
    }
}
