package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.AccountDeletionState

/** Focused account deletion state for Settings screens. */
interface AgentAccountDeletionState {
    /**
     * StateFlow conflates updates, so fast transitions can skip intermediate deletion states.
     */
    val accountDeletion: StateFlow<AccountDeletionState>
}
