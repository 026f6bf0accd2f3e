/*
 * Compose disposal hook that saves the window placement and floating bounds through
 * persistWindowState when its effect leaves composition.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

internal class DesktopWorkspaceWindowRendererPersistOnDispose(
    private val preferencesStore: DesktopPreferencesStore,
    private val windowState: WindowState,
    private val lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences>,
) : DisposableEffectResult {
    override fun dispose() {
        persistWindowState(preferencesStore, windowState, lastFloatingWindow)
    }
}
