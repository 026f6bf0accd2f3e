/*
 * Forwards scheduled-task commands to the repository, each in a coroutine launched on the shared
 * scope, so callers return before the backend work finishes. Every task command resolves its
 * session the same way: the caller's id if given, else the latest snapshot's session.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.api.ScheduleSpecDto

internal abstract class BackendAgentScheduledWorkCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentSkillCommands(dependencies), AgentScheduledWorkCommands {
    /**
     * Refreshing reuses the routine shared with startup and settings.
     */
    override fun refreshScheduledTasks() {
        scope.launch {
            refreshScheduledTasksForStartupOrSettings()
        }
    }

    override fun pauseScheduledTask(scheduledTaskId: String, sessionId: String?) {
        scope.launch {
            // With no caller id and no snapshot session, null reaches the repository; note the
            // repository takes the session id first, reversing this method's parameter order.
            repository.pauseScheduledTask(sessionId ?: latestSnapshot?.session?.sessionId, scheduledTaskId)
        }
    }

    override fun resumeScheduledTask(scheduledTaskId: String, sessionId: String?) {
        scope.launch {
            repository.resumeScheduledTask(sessionId ?: latestSnapshot?.session?.sessionId, scheduledTaskId)
        }
    }

    override fun deleteScheduledTask(scheduledTaskId: String, sessionId: String?) {
        scope.launch {
            repository.deleteScheduledTask(sessionId ?: latestSnapshot?.session?.sessionId, scheduledTaskId)
        }
    }

    override fun runScheduledTaskNow(scheduledTaskId: String, sessionId: String?) {
        scope.launch {
            repository.runScheduledTaskNow(sessionId ?: latestSnapshot?.session?.sessionId, scheduledTaskId)
        }
    }

    override fun loadScheduledTaskRunHistory(scheduledTaskId: String, sessionId: String?) {
        scope.launch {
            repository.loadScheduledTaskRunHistory(sessionId ?: latestSnapshot?.session?.sessionId, scheduledTaskId)
        }
    }

    /**
     * Null title or wakePolicy is passed through unchanged; its meaning is left to the repository.
     */
    override fun updateScheduledTask(
        scheduledTaskId: String,
        sessionId: String?,
        title: String?,
        wakePolicy: ScheduleSpecDto?,
    ) {
        scope.launch {
            repository.updateScheduledTask(
                sessionId ?: latestSnapshot?.session?.sessionId,
                scheduledTaskId,
                title,
                wakePolicy,
            )
        }
    }
}
