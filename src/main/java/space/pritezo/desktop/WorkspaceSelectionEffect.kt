/*
 * Keeps the workspace store and saved-file preview in step with the selected conversation and
 * route, rerunning when either changes or when the switch-failure flag changes.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import space.pritezo.app.ui.navigation.AgentRoute

@Composable
internal fun WorkspaceSelectionEffect(
    renderer: VxbeDesktopAppRenderer,
    selectedThreadAccountId: String?,
    selectedThreadSessionId: String?,
    workspaceSwitchFailed: Boolean,
    route: MutableState<AgentRoute>
) {
    LaunchedEffect(route.value, selectedThreadAccountId, selectedThreadSessionId, workspaceSwitchFailed) {
        // Leaving the Files route closes any open preview before the early returns below can skip
        // the rest.
        if (route.value != AgentRoute.Files) {
            renderer.savedFilePreview.close()
        }
        val accountId = selectedThreadAccountId ?: return@LaunchedEffect
        val sessionId = selectedThreadSessionId ?: return@LaunchedEffect
        if (workspaceSwitchFailed) return@LaunchedEffect
        // Load comes before select, and the conversation's preview is reopened only when the route
        // is not Files.
        renderer.workspaceStore.load(accountId)
        renderer.workspaceStore.select(accountId, sessionId)
        renderer.workspaceStore.conversation(accountId, sessionId).preview?.let { preview ->
            if (route.value != AgentRoute.Files) {
                renderer.savedFilePreview.preview(preview.toSavedItem())
            }
        }
    }
}
