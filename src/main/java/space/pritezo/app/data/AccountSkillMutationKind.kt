package space.pritezo.app.data

/** The management action running on one installed skill. */
enum class AccountSkillMutationKind {
    Updating,
    Disabling,
    Enabling,
    Removing,
    Editing,
    Undoing,
    Forgetting,
}
