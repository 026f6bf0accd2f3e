/*
 * Loads the workspace store for the captured thread account id when it runs as a suspend block,
 * and ignores the scope.
 */
package space.pritezo.desktop

import kotlinx.coroutines.CoroutineScope

internal class ThreadAccountLoader(
    private val renderer: VxbeDesktopAppRenderer,
    private val selectedThreadAccountId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        renderer.workspaceStore.load(selectedThreadAccountId)
    }
}
