/*
 * Holds the data for a scheduled-tasks screen: the session and its tasks, the run history of one
 * selected task with an optional message, and the summary and failure flag of the last command.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.api.ScheduledTaskRunDto

data class ScheduledTasksContent(
    val sessionId: String?,
    val tasks: List<ScheduledTaskDto>,
    val selectedRunHistoryTaskId: String? = null,
    val recentRuns: List<ScheduledTaskRunDto> = emptyList(),
    val runHistoryMessage: String? = null,
    val lastCommandSummary: String? = null,
    val lastCommandFailed: Boolean = false,
)
