package space.pritezo.app.ui.state

/** Focused account deletion action contract for Settings deletion contract callers. */
interface AgentAccountDeletionCommands {
    /**
     * Starts account deletion with the user's confirmation text.
     */
    fun deleteAccount(confirmation: String)
}
