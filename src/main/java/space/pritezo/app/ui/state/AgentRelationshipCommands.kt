package space.pritezo.app.ui.state

import space.pritezo.app.data.HumanCoreDraft

/**
 * An interface of commands to manage the relationship.
 */
interface AgentRelationshipCommands {
    /**
     * Deletes the remembered item with the specified [entryId].
     *
     * @param entryId the identifier of the entry to be deleted
     */
    fun deleteMemory(entryId: String)

    /**
     * Corrects the summary of the memory entry identified by [entryId].
     *
     * @param entryId The identifier of the memory entry to be corrected.
     * @param summary The new summary to replace the current summary of the memory entry.
     */
    fun correctMemory(entryId: String, summary: String)

    /**
     * Removes a stated shorthand.
     *
     * @param shorthandId The identifier of the shorthand to be removed.
     */
    fun removeStatedShorthand(shorthandId: String)

    /**
     * Refreshes the screen state of the memories.
     */
    fun refreshMemory()

    /** Refreshes the Buddy core. */
    fun refreshBuddyCore()

    /** Saves the human-authored core draft. */
    fun saveHumanCore(draft: HumanCoreDraft)

    /**
     * Renames the Buddy.
     *
     * @param name The new name.
     */
    fun renameBuddy(name: String)

    /**
     * Claims the requested Buddy email address.
     *
     * @param name Requested address name.
     */
    fun claimBuddyEmailAddress(name: String)
}
