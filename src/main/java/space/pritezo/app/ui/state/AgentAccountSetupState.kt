package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow

/** Focused account setup state for settings screens. */
interface AgentAccountSetupState {
    /**
     * Collectors should handle all five statuses, including Unreachable and Unknown.
     */
    val accountSetup: StateFlow<AccountSetupStatus>
}
