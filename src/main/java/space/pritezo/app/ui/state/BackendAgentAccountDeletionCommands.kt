/*
 * Deletes the account in a coroutine, then clears account-bound local data only if the deletion
 * repository reports that it completed.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch

internal abstract class BackendAgentAccountDeletionCommands(dependencies: BackendAgentExperienceDependencies) :
    BackendAgentTextChannelCommands(dependencies),
    AgentAccountDeletionCommands {

    override fun deleteAccount(confirmation: String) {
        scope.launch {
            accountDeletionRepository.delete(confirmation)
            // State is read after delete returns. When completed is false, the file binding, kept
            // tabs and text channel stay untouched.
            if (accountDeletionRepository.state.value.completed) {
                accountFileRepository.bindAccount(null)
                keptBrowserTabsRepository.clear()
                textChannelRepository.clear()
            }
        }
    }
}
