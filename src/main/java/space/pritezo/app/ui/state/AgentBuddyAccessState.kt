package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.BuddyAccessContent
import space.pritezo.app.data.ScreenState

/**
 * Represents an interface of Buddy-access state.
 */
interface AgentBuddyAccessState {
    /**
     * Buddy trigger and access settings.
     */
    val buddyAccess: StateFlow<ScreenState<BuddyAccessContent>>
}
