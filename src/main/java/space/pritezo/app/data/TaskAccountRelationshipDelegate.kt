/*
 * Implements the account relationship capability by forwarding each call to a repository held by
 * the owning TaskRepositoryComposition. Session loading goes to sessionRepository, memory and
 * shorthand calls go to accountMemoryRepository, and buddy core calls go to buddyCoreRepository.
 * The delegate keeps no state of its own.
 */
package space.pritezo.app.data

internal class TaskAccountRelationshipDelegate(
    private val owner: TaskRepositoryComposition,
) : TaskAccountRelationshipCapability {

    override suspend fun loadInitialSession(
        restoreSelectedConversation: suspend (String) -> String?,
    ) {
        // The catalog refresh gets the restore callback and runs first; refreshSession is called
        // only after it returns, because the two suspend calls run in sequence.
        owner.sessionRepository.refreshSessionCatalog(restoreSelectedConversation)
        owner.sessionRepository.refreshSession()
    }

    override suspend fun refreshMemories() {
        owner.accountMemoryRepository.refreshMemories()
    }
    override suspend fun deleteMemory(entryId: String) {
        owner.accountMemoryRepository.deleteMemory(entryId)
    }
    override suspend fun correctMemory(entryId: String, summary: String) {
        owner.accountMemoryRepository.correctMemory(entryId, summary)
    }
    override suspend fun removeStatedShorthand(shorthandId: String) {
        owner.accountMemoryRepository.removeStatedShorthand(shorthandId)
    }
    override suspend fun refreshBuddyCore() {
        owner.buddyCoreRepository.refresh()
    }
    override suspend fun saveHumanCore(draft: HumanCoreDraft) {
        owner.buddyCoreRepository.saveHumanCore(draft)
    }
    override suspend fun renameBuddy(name: String) {
        owner.buddyCoreRepository.renameBuddy(name)
    }
    override suspend fun claimBuddyEmailAddress(name: String) {
        owner.buddyCoreRepository.claimBuddyEmailAddress(name)
    }

}
