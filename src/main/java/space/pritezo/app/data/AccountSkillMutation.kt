package space.pritezo.app.data

/**
 * An in-flight or failed management action on one skill.
 */
data class AccountSkillMutation(
    val skillSlug: String,
    val kind: AccountSkillMutationKind,
    /** Non-null when the action failed; otherwise the action is still resolving. */
    val errorMessage: String? = null,
) {
    /**
     * An error message ends the action; only a null message means it is still running.
     */
    val inProgress: Boolean get() = errorMessage == null
}
