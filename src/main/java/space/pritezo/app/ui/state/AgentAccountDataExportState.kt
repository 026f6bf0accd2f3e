package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.AccountDataExportState

/** Focused account data export state for Settings screens. */
interface AgentAccountDataExportState {
    /**
     * A StateFlow always holds a value, so new collectors immediately get the current export
     * state.
     */
    val accountDataExport: StateFlow<AccountDataExportState>
}
