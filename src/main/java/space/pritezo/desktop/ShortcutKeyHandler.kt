/*
 * Forwards each key event to the handler the state holds at that moment and returns that handler's
 * result.
 */
package space.pritezo.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

private class ShortcutKeyHandler(
    private val handlerState: State<(KeyEvent) -> Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Reading the state on every event picks up a replaced handler without rebuilding this
     * wrapper.
     */
    override fun invoke(event: KeyEvent): Boolean = handlerState.value(event)
}
