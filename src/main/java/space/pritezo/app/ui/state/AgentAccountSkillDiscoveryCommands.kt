package space.pritezo.app.ui.state

/**
 * An interface of account-skill discovery and draft review commands.
 */
interface AgentAccountSkillDiscoveryCommands {
    /** Refreshes the account skill library. */
    fun refreshAccountSkills()

    /** Searches the account skill catalog. */
    fun searchAccountSkillCatalog(query: String = "")

    /** Reviews or imports one skill source, optionally with an approved content hash. */
    fun importAccountSkill(
        source: String,
        approvedContentHash: String? = null,
    )

    /** Discards the current skill review. */
    fun dismissAccountSkillReview()

    /** Loads one account skill by its slug. */
    fun loadAccountSkill(skillSlug: String)
}
