package space.pritezo.app.ui.state

import space.pritezo.app.data.AccountDataExportDestination

/** Focused account data export action contract for callers that only start a download. */
interface AgentAccountDataExportCommands {
    /**
     * Starts one account data export download.
     */
    fun exportAccountData(destination: AccountDataExportDestination)
}
