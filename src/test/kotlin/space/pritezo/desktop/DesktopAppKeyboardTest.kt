/*
 * Checks desktopHandleAppShortcut through a DesktopWindowShortcutDispatcher: each shortcut's
 * callback appends a word to actions, and the handler reads route on each press to decide whether
 * Esc goes back. The final list shows both the order in which shortcuts fired and that the
 * unhandled presses fired nothing.
 */
package space.pritezo.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import space.pritezo.app.ui.navigation.AgentRoute

@OptIn(InternalComposeUiApi::class)
class DesktopAppKeyboardTest {
    @Test
    fun `window shortcuts open a new or found chat and the tabs, and Esc goes back only from a sub-page`() {
        val actions = mutableListOf<String>()
        // Memory is a sub-page, so the first Esc goes back; the installed handler reads this var
        // afresh on each press.
        var route: AgentRoute = AgentRoute.Memory
        val dispatcher = DesktopWindowShortcutDispatcher()
        dispatcher.install { event ->
            desktopHandleAppShortcut(event, route, { actions += "new" }, { actions += "find" }, { actions += "tab:$it" }, { actions += "back" })
        }
        fun press(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
            dispatcher.dispatch(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift))

        // Ctrl+N, K, 1, 2 and 3 map, in order, to new chat, find, and the Home, Files and Settings
        // tabs.
        listOf(Key.N, Key.K, Key.One, Key.Two, Key.Three).forEach { press(it, ctrl = true) }
        press(Key.Escape)
        route = AgentRoute.Home
        // dispatch returns false when no shortcut handles the key: Esc on Home, Ctrl+Shift+N and
        // plain N.
        assertFalse(press(Key.Escape))
        assertFalse(press(Key.N, ctrl = true, shift = true))
        assertFalse(press(Key.N))
        assertEquals(listOf("new", "find", "tab:Home", "tab:Files", "tab:Settings", "back"), actions)
    }
}
