/*
 * Declares suspending account operations: initial session loading, memory and stated-shorthand
 * edits, and buddy core refresh, save, rename and email claim.
 */
package space.pritezo.app.data

interface TaskAccountRelationshipCapability {
    /**
     * By default the restore callback returns null for every input.
     */
    suspend fun loadInitialSession(
        restoreSelectedConversation: suspend (String) -> String? = { null },
    )
    suspend fun refreshMemories()
    suspend fun deleteMemory(entryId: String)
    suspend fun correctMemory(entryId: String, summary: String)
    suspend fun removeStatedShorthand(shorthandId: String)
    suspend fun refreshBuddyCore()
    suspend fun saveHumanCore(draft: HumanCoreDraft)
    suspend fun renameBuddy(name: String)
    suspend fun claimBuddyEmailAddress(name: String)
}
