/*
 * Stops the current conversation's reply by cancelling the session's active turn, then launching
 * one coroutine per listed action that allows a stop request, each asking the repository to stop
 * that action.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch

internal abstract class BackendAgentConversationControlCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentExactValueCommands(dependencies) {
    override fun stopCurrentResponse() {
        // Without a current session nothing is cancelled or stopped.
        val sessionId = currentConversationSessionId() ?: return
        repository.cancelActiveTurn(sessionId = sessionId)
        // The snapshot's actions count only when it belongs to this session; otherwise the list is
        // empty and no action stops are requested.
        val currentActions = latestSnapshot
            ?.takeIf { it.session.sessionId == sessionId }
            ?.currentActions
            .orEmpty()
        currentActions
            .filter { action -> action.canRequestStop }
            .forEach { action ->
                scope.launch { repository.stopSessionAction(action.actionId) }
            }
    }

}
