package space.pritezo.app.ui.state

/**
 * Represents an interface with a command which refreshes Buddy access.
 */
interface AgentBuddyAccessCommands {
    /**
     * Refreshes Buddy trigger and access settings.
     */
    fun refreshBuddyAccess()
}
