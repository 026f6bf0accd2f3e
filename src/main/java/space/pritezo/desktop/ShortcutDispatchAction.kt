/*
 * Adapts a shortcut dispatcher to a (KeyEvent) -> Boolean handler that returns whatever dispatch
 * reports for each event.
 */
package space.pritezo.desktop

import androidx.compose.ui.input.key.KeyEvent

private class ShortcutDispatchAction(
    private val dispatcher: DesktopWindowShortcutDispatcher
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = dispatcher.dispatch(event)
}
