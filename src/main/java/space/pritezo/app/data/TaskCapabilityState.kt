/*
 * Groups the observable per-screen states for the capability screens, each exposed as a read-only
 * StateFlow.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.StateFlow

interface TaskCapabilityState {
    val connectedAppsState: StateFlow<ScreenState<ConnectedAppsContent>>
    val accountSkillsState: StateFlow<ScreenState<AccountSkillsContent>>
    val accountSkillCatalogState: StateFlow<AccountSkillCatalogState>
    /**
     * Nullable, so observers must handle the flow holding no review.
     */
    val accountSkillPendingReview: StateFlow<AccountSkillPendingReview?>
    val memoryState: StateFlow<MemoryScreenState>
    val buddyCoreState: StateFlow<BuddyCoreScreenState>
    val scheduledTasksState: StateFlow<ScreenState<ScheduledTasksContent>>
}
