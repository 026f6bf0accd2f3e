/*
 * DesktopPreferencesStore keeps its data in a JSON file. Theme, window placement written through
 * persistWindowState, and per-thread appearances all survive a new store opened on the same file,
 * and an unparsable file loads as defaults. JUnit builds a new instance for each test, so each
 * test gets its own temp file.
 */
package space.pritezo.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import space.pritezo.app.ui.appearance.ThreadAppearance

class DesktopPreferencesStoreTest {
    private val file = Files.createTempDirectory("vxbe-preferences").resolve("desktop-preferences.json")

    @Test
    fun `theme and window placement are restored at the next start`() {
        val store = DesktopPreferencesStore(file)
        store.updateTheme(darkTheme = false)
        val windowState = WindowState(
            placement = WindowPlacement.Floating,
            position = WindowPosition(200.dp, 120.dp),
            size = DpSize(1000.dp, 700.dp),
        )
        // Holds the last floating bounds between calls. persistWindowState reads and updates it so
        // that a maximized save can still write them.
        val lastFloatingWindow = mutableStateOf(DesktopFloatingWindowPreferences())
        persistWindowState(store, windowState, lastFloatingWindow)
        // Maximized keeps the last floating bounds, so un-maximizing returns to them.
        windowState.placement = WindowPlacement.Maximized
        // This save records maximized as true but keeps the 1000 by 700 bounds at 200, 120 from
        // the floating save.
        persistWindowState(store, windowState, lastFloatingWindow)

        assertEquals(
            DesktopPreferences(
                darkTheme = false,
                maximized = true,
                floatingWindow = DesktopFloatingWindowPreferences(1000f, 700f, 200f, 120f),
            ),
            DesktopPreferencesStore(file).snapshot(),
        )

        // An unreadable file is set aside and the app starts from defaults.
        Files.writeString(file, "{not json")
        // A new store opened on the broken file returns default preferences instead of failing.
        assertEquals(DesktopPreferences(), DesktopPreferencesStore(file).snapshot())
    }

    @Test
    fun `a thread's background appearance is kept per account and thread`() {
        val store = DesktopPreferencesStore(file)
        store.updateThreadAppearance("acct-1", "s1", ThreadAppearance.SilkVeil)
        store.updateThreadAppearance("acct-1", "s2", ThreadAppearance.MoteDrift)
        // Keeps only s1 for acct-1, so the s2 entry is dropped before the restart.
        store.retainThreadAppearances("acct-1", setOf("s1"))

        val restarted = DesktopPreferencesStore(file)
        assertEquals(ThreadAppearance.SilkVeil, restarted.threadAppearance("acct-1", "s1"))
        // A dropped thread, and the same thread id under another account, both read back as
        // Classic.
        assertEquals(ThreadAppearance.Classic, restarted.threadAppearance("acct-1", "s2"))
        assertEquals(ThreadAppearance.Classic, restarted.threadAppearance("acct-2", "s1"))
    }
}
