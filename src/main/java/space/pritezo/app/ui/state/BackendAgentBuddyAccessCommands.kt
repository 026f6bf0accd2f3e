package space.pritezo.app.ui.state

import kotlinx.coroutines.launch

internal abstract class BackendAgentBuddyAccessCommands(dependencies: BackendAgentExperienceDependencies) :
    BackendAgentScheduledWorkCommands(dependencies),
    AgentBuddyAccessCommands {

    override fun refreshBuddyAccess() {
        scope.launch {
            buddyAccessRepository.refresh()
            // This child coroutine runs the usage refresh alongside initialization rather than
            // before it. Buddy access is always refreshed first.
            launch { refreshUsage() }
            initializeBuddyStateIfAdmitted()
        }
    }

}
