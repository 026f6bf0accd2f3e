package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

class ShortcutHandlerDisposable(
    private val renderer: VxbeDesktopAppRenderer,
    private val installedHandler: (DesktopEvent) -> Unit,
) : DisposableEffectResult {
    /**
     * Passes the exact handler this effect installed, so clear knows which one to remove.
     */
    override fun dispose() {
        renderer.windowShortcutDispatcher.clear(installedHandler)
    }
}
