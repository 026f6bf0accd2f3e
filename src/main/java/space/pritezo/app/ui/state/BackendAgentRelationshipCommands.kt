/*
 * Forwards the relationship commands from the UI (memory edits and refreshes, human core saves,
 * buddy renames and email claims) to the repository or shared refresh routines, each in its own
 * coroutine launched on the inherited scope. Every method therefore returns before its work
 * finishes and hands the caller no result.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.HumanCoreDraft

internal abstract class BackendAgentRelationshipCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentConversationControlCommands(dependencies), AgentRelationshipCommands {

    override fun deleteMemory(entryId: String) {
        scope.launch {
            repository.deleteMemory(entryId)
        }
    }

    override fun correctMemory(entryId: String, summary: String) {
        scope.launch {
            repository.correctMemory(entryId, summary)
        }
    }

    override fun removeStatedShorthand(shorthandId: String) {
        scope.launch {
            repository.removeStatedShorthand(shorthandId)
        }
    }

    /**
     * Calls the same refresh routine used at startup and from settings, not the repository
     * directly.
     */
    override fun refreshMemory() {
        scope.launch {
            refreshMemoryForStartupOrSettings()
        }
    }

    /**
     * Like refreshMemory, this goes through the startup and settings refresh path.
     */
    override fun refreshBuddyCore() {
        scope.launch {
            refreshBuddyCoreForStartupOrSettings()
        }
    }

    override fun saveHumanCore(draft: HumanCoreDraft) {
        scope.launch {
            repository.saveHumanCore(draft)
        }
    }

    override fun renameBuddy(name: String) {
        scope.launch {
            repository.renameBuddy(name)
        }
    }

    override fun claimBuddyEmailAddress(name: String) {
        scope.launch {
            repository.claimBuddyEmailAddress(name)
        }
    }
}
