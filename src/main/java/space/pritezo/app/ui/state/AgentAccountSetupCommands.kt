package space.pritezo.app.ui.state

/** Focused account setup mutation contract for settings callers that only check setup state. */
interface AgentAccountSetupCommands {
    /**
     * Refreshes first-run account setup status.
     */
    fun refreshAccountSetup()
}
