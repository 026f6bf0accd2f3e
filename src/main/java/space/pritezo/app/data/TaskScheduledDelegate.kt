/*
 * Implements the scheduled-task capability by forwarding each call to
 * owner.scheduledWorkRepository, passing the arguments unchanged and in the same order. The
 * property is read again on every call rather than cached, so each call goes to whatever owner
 * holds at that moment.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ScheduleSpecDto

internal class TaskScheduledDelegate(
    private val owner: TaskRepositoryComposition,
) : TaskScheduledCapability {
    /**
     * These overrides declare no defaults, because Kotlin forbids it. They inherit the null
     * defaults from TaskScheduledCapability, so callers holding this concrete type can still omit
     * sessionId.
     */
    override suspend fun refreshScheduledTasks(sessionId: String?) =
        owner.scheduledWorkRepository.refreshScheduledTasks(sessionId)

    override suspend fun pauseScheduledTask(sessionId: String?, scheduledTaskId: String) =
        owner.scheduledWorkRepository.pauseScheduledTask(sessionId, scheduledTaskId)

    override suspend fun resumeScheduledTask(sessionId: String?, scheduledTaskId: String) =
        owner.scheduledWorkRepository.resumeScheduledTask(sessionId, scheduledTaskId)

    override suspend fun deleteScheduledTask(sessionId: String?, scheduledTaskId: String) =
        owner.scheduledWorkRepository.deleteScheduledTask(sessionId, scheduledTaskId)

    override suspend fun runScheduledTaskNow(sessionId: String?, scheduledTaskId: String) =
        owner.scheduledWorkRepository.runScheduledTaskNow(sessionId, scheduledTaskId)

    /**
     * Because the body is an expression, the return type comes from the repository call. It must
     * still be Unit to match the interface signature.
     */
    override suspend fun updateScheduledTask(
        sessionId: String?,
        scheduledTaskId: String,
        title: String?,
        wakePolicy: ScheduleSpecDto?,
    ) = owner.scheduledWorkRepository.updateScheduledTask(sessionId, scheduledTaskId, title, wakePolicy)

    override suspend fun loadScheduledTaskRunHistory(sessionId: String?, scheduledTaskId: String) =
        owner.scheduledWorkRepository.loadScheduledTaskRunHistory(sessionId, scheduledTaskId)
}
