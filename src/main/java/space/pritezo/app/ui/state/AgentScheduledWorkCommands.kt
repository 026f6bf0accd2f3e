/*
 * Declares the commands a screen can run on scheduled tasks, each taking a task id and an optional
 * session id that defaults to null.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.api.ScheduleSpecDto

interface AgentScheduledWorkCommands {
    fun refreshScheduledTasks()
    fun pauseScheduledTask(scheduledTaskId: String, sessionId: String? = null)
    fun resumeScheduledTask(scheduledTaskId: String, sessionId: String? = null)
    fun deleteScheduledTask(scheduledTaskId: String, sessionId: String? = null)
    fun runScheduledTaskNow(scheduledTaskId: String, sessionId: String? = null)
    fun loadScheduledTaskRunHistory(scheduledTaskId: String, sessionId: String? = null)
    /**
     * Title and wake policy both default to null, so a caller may leave either out.
     */
    fun updateScheduledTask(
        scheduledTaskId: String,
        sessionId: String? = null,
        title: String? = null,
        wakePolicy: ScheduleSpecDto? = null
    )
}
