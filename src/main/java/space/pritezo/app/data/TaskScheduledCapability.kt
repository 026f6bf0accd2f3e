/*
 * Declares the suspend operations callers can run on scheduled tasks: refresh, pause, resume,
 * delete, run now, edit, and load run history. Every method takes an optional session id that
 * defaults to null. None declares a return type, so each returns Unit.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ScheduleSpecDto

interface TaskScheduledCapability {
    suspend fun refreshScheduledTasks(sessionId: String? = null)

    suspend fun pauseScheduledTask(
        sessionId: String? = null,
        scheduledTaskId: String,
    )

    suspend fun resumeScheduledTask(
        sessionId: String? = null,
        scheduledTaskId: String,
    )

    suspend fun deleteScheduledTask(
        sessionId: String? = null,
        scheduledTaskId: String,
    )

    suspend fun runScheduledTaskNow(
        sessionId: String? = null,
        scheduledTaskId: String,
    )

    /**
     * Both title and wakePolicy default to null, so a caller can pass just one of them by name.
     */
    suspend fun updateScheduledTask(
        sessionId: String? = null,
        scheduledTaskId: String,
        title: String? = null,
        wakePolicy: ScheduleSpecDto? = null,
    )

    suspend fun loadScheduledTaskRunHistory(
        sessionId: String? = null,
        scheduledTaskId: String,
    )
}
