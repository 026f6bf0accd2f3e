package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.MemoryScreenState
import space.pritezo.app.ui.model.MemoryItem
import space.pritezo.app.ui.model.UsageSnapshot

/**
 * Represents an interface of overall relationship model.
 */
interface AgentRelationshipState {
    /**
     * Remembered memory items.
     */
    val memory: StateFlow<List<MemoryItem>>

    /**
     * Indicates the current [MemoryScreenState] of the memory.
     */
    val memoryScreenState: StateFlow<MemoryScreenState>

    /** The Buddy core view state. */
    val buddyCore: StateFlow<BuddyCoreScreenState>

    /**
     * A representation of the usage statistics.
     */
    val usage: StateFlow<UsageSnapshot>

    /**
     * The person name.
     */
    val personName: StateFlow<String?>
}
