/*
 * When the Compose effect is disposed, removes the given WindowFocusListener from the renderer's
 * desktop window so it stops receiving that window's focus events.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.event.WindowFocusListener

internal class FocusListenerDisposable(
    private val renderer: VxbeDesktopAppRenderer,
    private val focusListener: WindowFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        renderer.desktopWindow.removeWindowFocusListener(focusListener)
    }
}
