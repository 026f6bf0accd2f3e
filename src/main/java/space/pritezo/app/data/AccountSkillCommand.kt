package space.pritezo.app.data

/** A per-skill operation offered by the account manager. */
internal enum class AccountSkillCommand {
    /**
     * Private to this file, so no other file can name these commands.
     */
    Update,
    Disable,
    Enable,
    Remove,
    Edit,
    Undo,
    Forget,
}
