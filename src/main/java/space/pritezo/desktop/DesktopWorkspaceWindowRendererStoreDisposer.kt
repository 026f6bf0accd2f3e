/*
 * Disposal hook that disposes the renderer's workspace store when the effect ends; a null store is
 * skipped.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class DesktopWorkspaceWindowRendererStoreDisposer(
    private val renderer: DesktopWorkspaceWindowRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        renderer.workspaceStore?.dispose()
    }
}
