/*
 * Holds the scheduled-work screen state and moves it through the API calls that list, control,
 * edit and inspect scheduled tasks. Each mutating call follows the same order: capture the content
 * on screen, publish Loading, perform the write, then re-list the tasks so the screen shows saved
 * data along with a summary message. Failures after a write keep the earlier content and attach a
 * failure summary; without earlier content they become an error state. Coroutine cancellation is
 * always rethrown instead of being turned into a screen state.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.ScheduleSpecDto
import space.pritezo.app.api.ScheduledTaskControlRequestDto
import space.pritezo.app.api.ScheduledWorkApi
import space.pritezo.app.api.UpdateScheduledTaskRequestDto
import space.pritezo.app.api.VersionedWriteResult

internal class ScheduledWorkRepository(
    private val api: ScheduledWorkApi,
    private val errorMapper: ApiErrorMapper,
    private val resolveSessionId: suspend (String?) -> String,
) {
    /**
     * Single source of truth for the screen; every public method writes here, and callers observe
     * it only through the read-only state.
     */
    private val mutableState = MutableStateFlow<ScreenState<ScheduledTasksContent>>(ScreenState.Idle)
    val state: StateFlow<ScreenState<ScheduledTasksContent>> = mutableState.asStateFlow()

    suspend fun refreshScheduledTasks(sessionId: String? = null) {
        // Loading is published before the call, so collectors see a transition even when the
        // request fails quickly.
        mutableState.value = ScreenState.Loading
        mutableState.value = try {
            api.listScheduledTasks(sessionId).toScheduledTasksScreenState(sessionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            error.toScreenState(errorMapper)
        }
    }

    /**
     * These four differ only in the action string sent to the server; each follows the shared
     * control flow.
     */
    suspend fun pauseScheduledTask(sessionId: String? = null, scheduledTaskId: String) {
        controlScheduledTask(sessionId, scheduledTaskId, "pause")
    }

    suspend fun resumeScheduledTask(sessionId: String? = null, scheduledTaskId: String) {
        controlScheduledTask(sessionId, scheduledTaskId, "resume")
    }

    suspend fun deleteScheduledTask(sessionId: String? = null, scheduledTaskId: String) {
        controlScheduledTask(sessionId, scheduledTaskId, "delete")
    }

    suspend fun runScheduledTaskNow(sessionId: String? = null, scheduledTaskId: String) {
        controlScheduledTask(sessionId, scheduledTaskId, "run_now")
    }

    suspend fun updateScheduledTask(
        sessionId: String? = null,
        scheduledTaskId: String,
        title: String? = null,
        wakePolicy: ScheduleSpecDto? = null,
    ) {
        // Read before Loading overwrites the state; it supplies both the known revision and the
        // content to fall back to on failure.
        val previousContent = mutableState.value.contentOrNull()
        mutableState.value = ScreenState.Loading
        mutableState.value = try {
            val targetSessionId = resolveSessionId(sessionId)
            // Use the revision already on screen; otherwise fetch the task to learn it.
            val revision = previousContent?.tasks
                ?.firstOrNull { it.scheduledTaskId == scheduledTaskId }
                ?.scheduleRevision
                ?: api.getScheduledTask(targetSessionId, scheduledTaskId).task.scheduleRevision
            // A title that is blank after trimming is sent as null, and the revision is sent as
            // text for the versioned write.
            val updateResult = api.updateScheduledTask(
                targetSessionId,
                scheduledTaskId,
                UpdateScheduledTaskRequestDto(
                    title = title?.trim()?.takeIf { it.isNotEmpty() },
                    wakePolicy = wakePolicy,
                ),
                revision.toString(),
            )
            // A conflict is not treated as an error; the server's current copy becomes the
            // highlighted task and the user is asked to retry.
            val (affectedTask, message) = when (updateResult) {
                is VersionedWriteResult.Saved ->
                    updateResult.value.task to "Updated ${updateResult.value.task.title}."
                is VersionedWriteResult.ChangedElsewhere -> {
                    updateResult.current.task to
                        "This was changed somewhere else, so here is what's saved now. Make your change again if you still want it."
                }
            }
            // With no earlier content, the list is scoped to the resolved session; otherwise the
            // earlier scope is kept.
            val listSessionId = previousContent.listScopeSessionId(targetSessionId)
            api.listScheduledTasks(listSessionId).toScheduledTasksScreenState(
                listSessionId,
                message,
                affectedTask,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            previousContent.mutationFailureState(error)
        }
    }

    suspend fun loadScheduledTaskRunHistory(sessionId: String? = null, scheduledTaskId: String) {
        // Run history is only attached to content already on screen; with nothing loaded, the call
        // does nothing.
        val currentContent = mutableState.value.contentOrNull() ?: return
        // The session is picked in order: the explicit argument, then the task's own session, then
        // the list's session.
        val targetSessionId = sessionId
            ?: currentContent.tasks.firstOrNull { it.scheduledTaskId == scheduledTaskId }?.sessionId
            ?: currentContent.sessionId
        // With no session at all, the server is not called and the user is told where history can
        // be seen.
        if (targetSessionId == null) {
            mutableState.value = ScreenState.Loaded(
                currentContent.copy(
                    selectedRunHistoryTaskId = scheduledTaskId,
                    recentRuns = emptyList(),
                    runHistoryMessage = "Open the Buddy thread for this scheduled work to see history.",
                ),
            )
            return
        }
        // Interim state clears any runs from a previously selected task before the request
        // completes.
        mutableState.value = ScreenState.Loaded(
            currentContent.copy(
                selectedRunHistoryTaskId = scheduledTaskId,
                recentRuns = emptyList(),
                runHistoryMessage = "Checking recent runs...",
            ),
        )
        // History errors stay inside the loaded content, so the task list remains visible
        // whichever way the request ends.
        mutableState.value = try {
            val response = api.listScheduledTaskRuns(targetSessionId, scheduledTaskId)
            ScreenState.Loaded(
                currentContent.copy(
                    selectedRunHistoryTaskId = scheduledTaskId,
                    recentRuns = response.runs,
                    runHistoryMessage = if (response.runs.isEmpty()) "No runs recorded yet." else null,
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ScreenState.Loaded(
                currentContent.copy(
                    selectedRunHistoryTaskId = scheduledTaskId,
                    recentRuns = emptyList(),
                    runHistoryMessage = error.toScheduledTaskRunHistoryMessage(errorMapper),
                ),
            )
        }
    }

    /**
     * Unlike updates, control actions need no revision; the response task feeds both the summary
     * text and the highlighted task.
     */
    private suspend fun controlScheduledTask(sessionId: String?, scheduledTaskId: String, action: String) {
        val previousContent = mutableState.value.contentOrNull()
        mutableState.value = ScreenState.Loading
        mutableState.value = try {
            val targetSessionId = resolveSessionId(sessionId)
            val response = api.controlScheduledTask(
                sessionId = targetSessionId,
                scheduledTaskId = scheduledTaskId,
                request = ScheduledTaskControlRequestDto(action = action),
            )
            // For example, if the earlier content had no session and the target is "s1", the list
            // is re-fetched with null, not "s1".
            val listSessionId = previousContent.listScopeSessionId(targetSessionId)
            api.listScheduledTasks(listSessionId)
                .toScheduledTasksScreenState(
                    listSessionId,
                    scheduledTaskCommandSummary(response.task, action),
                    response.task,
                )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            previousContent.mutationFailureState(error)
        }
    }

    private fun ScheduledTasksContent?.mutationFailureState(error: Exception): ScreenState<ScheduledTasksContent> {
        val currentContent = this
        // Earlier content is kept with lastCommandFailed set, so a failed mutation never blanks a
        // list that was already shown.
        return if (currentContent != null) {
            ScreenState.Loaded(
                currentContent.copy(
                    lastCommandSummary = error.toScheduledTaskMutationFailureMessage(errorMapper),
                    lastCommandFailed = true,
                ),
            )
        } else {
            error.toScreenState(errorMapper)
        }
    }

    // With content already on screen, keep listing its scope, even when that scope has no session.
    private fun ScheduledTasksContent?.listScopeSessionId(targetSessionId: String): String? =
        if (this == null) targetSessionId else sessionId
}
