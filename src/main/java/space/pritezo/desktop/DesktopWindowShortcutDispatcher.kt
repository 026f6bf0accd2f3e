/*
 * Holds at most one keyboard shortcut handler; dispatch returns false when none is installed.
 */
package space.pritezo.desktop

import androidx.compose.ui.input.key.KeyEvent

internal class DesktopWindowShortcutDispatcher {
    private var handler: ((KeyEvent) -> Boolean)? = null

    fun dispatch(event: KeyEvent): Boolean = handler?.invoke(event) ?: false

    fun install(nextHandler: (KeyEvent) -> Boolean) {
        handler = nextHandler
    }

    fun clear(installedHandler: (KeyEvent) -> Boolean) {
        // The identity check stops an older owner from removing a handler installed after its own.
        if (handler === installedHandler) handler = null
    }
}
