/*
 * Records an auth diagnostics event named after the runtime class of the current auth state each
 * time run is called.
 */
package space.pritezo.desktop

import androidx.compose.runtime.State

private class AuthStateChangeRecorder(
    private val renderer: DesktopWorkspaceWindowRenderer,
    private val authState: State<DesktopAuthState>
) {
    suspend fun run() {
        // simpleName is null for anonymous or local classes, so such states are recorded as
        // UnknownState.
        val state = authState.value::class.simpleName ?: "UnknownState"
        renderer.developerDiagnostics.record("auth", "state_changed", stateName = state)
    }
}
