/*
 * Exports account data by launching a coroutine in the shared scope, which passes the chosen
 * destination to the export repository. The call returns before the export finishes.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.AccountDataExportDestination

internal abstract class BackendAgentAccountDataExportCommands(dependencies: BackendAgentExperienceDependencies) :
    BackendAgentBuddyAccessCommands(dependencies),
    AgentAccountDataExportCommands {

    override fun exportAccountData(destination: AccountDataExportDestination) {
        scope.launch {
            accountDataExportRepository.export(destination)
        }
    }

}
