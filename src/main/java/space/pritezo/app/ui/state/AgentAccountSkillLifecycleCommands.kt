package space.pritezo.app.ui.state

/**
 * An interface of account-skill lifecycle commands.
 *
 * Every operation takes the `expectedVersion` of the skill it acts on.
 */
interface AgentAccountSkillLifecycleCommands {
    /** Updates an account skill. */
    fun updateAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    )

    /** Disables an account skill. */
    fun disableAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    )

    /** Enables an account skill. */
    fun enableAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    )

    /** Removes an account skill. */
    fun removeAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    )

    /** Publishes edited skill content with a rationale. */
    fun editAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        content: String,
        rationale: String,
    )

    /** Restores the skill to the given target version with a rationale. */
    fun undoAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        targetVersion: Int,
        rationale: String,
    )

    /** Forgets an account skill with a rationale. */
    fun forgetAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        rationale: String,
    )
}
