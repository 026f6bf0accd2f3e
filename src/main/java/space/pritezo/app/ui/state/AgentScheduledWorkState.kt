/*
 * Exposes scheduled tasks as a StateFlow, whose current value wraps the content in a ScreenState.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.ScheduledTasksContent
import space.pritezo.app.data.ScreenState

interface AgentScheduledWorkState {
    val scheduledTasks: StateFlow<ScreenState<ScheduledTasksContent>>
}
