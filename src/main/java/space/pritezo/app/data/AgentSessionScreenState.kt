/*
 * Lists every state an agent session screen can take as a sealed hierarchy, so an exhaustive
 * `when` must handle each one; Empty and Loaded hold a snapshot, and the four message variants
 * hold a string.
 */
package space.pritezo.app.data

sealed interface AgentSessionScreenState {
    data object Idle : AgentSessionScreenState
    data object Loading : AgentSessionScreenState
    /**
     * Unlike the data objects, Empty still carries a snapshot, just as Loaded does.
     */
    data class Empty(val snapshot: SessionSnapshot) : AgentSessionScreenState
    data object Offline : AgentSessionScreenState
    data object NeedsSignIn : AgentSessionScreenState
    data object NeedsRetry : AgentSessionScreenState
    data class Loaded(val snapshot: SessionSnapshot) : AgentSessionScreenState
    data class ServerRejected(val message: String) : AgentSessionScreenState
    data class StaleOrRejected(val message: String) : AgentSessionScreenState
    data class Limited(val message: String) : AgentSessionScreenState
    data class UnexpectedFailure(val message: String) : AgentSessionScreenState
}
