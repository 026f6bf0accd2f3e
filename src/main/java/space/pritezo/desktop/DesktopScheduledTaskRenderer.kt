/*
 * Renders the desktop view of scheduled work, showing either every task or only the one whose id
 * is selected. State picks the visible tasks and hands each one to Card. Card stacks Summary, the
 * two command rows and, for the selected task only, History. The selection also changes what each
 * card offers: with nothing selected, a card shows View history; with a task selected, that slot
 * holds Delete and the run history shows below. Every button passes the task's ids to
 * ScheduledWorkActions or to the onEdit callback, and the object itself keeps no state.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.data.ScheduleLifecycle
import space.pritezo.app.data.ScheduledTasksContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.lastRunOutcome
import space.pritezo.app.data.lifecycle
import space.pritezo.app.data.outcome
import space.pritezo.app.ui.settings.ScheduledTasksScreenCopy

internal object DesktopScheduledTaskRenderer {
    @Composable
    fun State(
        state: ScreenState<ScheduledTasksContent>,
        selectedTaskId: String?,
        actions: ScheduledWorkActions,
        onEdit: (ScheduledTaskDto) -> Unit,
    ) {
        // The fixed messages cover the loading, empty, stale and unauthorized cases. The trailing
        // block draws whatever content it is handed, starting with the result of the last command,
        // which is shown as an error when that command failed.
        DesktopSectionStates(
            state = state,
            loadingMessage = "Loading your scheduled work…",
            emptyMessage = "Ask Buddy for a reminder or repeating check and it will show up here.",
            staleMessage = "Existing scheduled work keeps running. Try this view again when the connection settles.",
            unauthorizedMessage = "Sign in again to see your reminders and repeating work.",
        ) { content ->
            content.lastCommandSummary?.let { commandSummary ->
                DesktopStatusMessage(commandSummary, isError = content.lastCommandFailed)
            }
            // With a selected id, the list narrows to matching tasks. For example, selecting "b"
            // out of tasks a, b and c leaves only b. The elvis fallback applies only when nothing
            // is selected, because filter returns an empty list, not null, when nothing matches.
            val visibleTasks =
                selectedTaskId?.let { selectedId ->
                    content.tasks.filter { it.scheduledTaskId == selectedId }
                } ?: content.tasks
            // A selected id that matches no loaded task shows this error instead of a blank
            // section. The usual cause is that the task was removed elsewhere since it was
            // selected.
            if (selectedTaskId != null && visibleTasks.isEmpty()) {
                DesktopStatusMessage(
                    message = "It may have been deleted or changed on another device. Refresh scheduled work to check.",
                    isError = true,
                )
            }
            // Cards are emitted in the order of content.tasks, one per visible task.
            visibleTasks.forEach { task ->
                Card(
                    task = task,
                    content = content,
                    selectedTaskId = selectedTaskId,
                    actions = actions,
                    onEdit = onEdit,
                )
            }
        }
    }

    @Composable
    private fun Card(
        task: ScheduledTaskDto,
        content: ScheduledTasksContent,
        selectedTaskId: String?,
        actions: ScheduledWorkActions,
        onEdit: (ScheduledTaskDto) -> Unit,
    ) {
        Surface(
            shape = VxbeDesktopShapes.workSurface,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Summary(task)
                Text(
                    text =
                        "Change the name and simple timing here. Ask Buddy to change what happens, " +
                            "who it's for, or a more unusual schedule.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                PrimaryCommands(task, actions)
                // History is offered only in list mode. Once a task is selected, the same slot
                // becomes Delete, so deleting is only reachable from the detail view.
                SecondaryCommands(
                    task = task,
                    showHistory = selectedTaskId == null,
                    actions = actions,
                    onEdit = { onEdit(task) },
                )
                // Run history is attached only to the card of the selected task. In detail mode
                // that is the single card left after filtering.
                if (selectedTaskId == task.scheduledTaskId) {
                    History(task, content)
                }
            }
        }
    }

    @Composable
    private fun Summary(task: ScheduledTaskDto) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(task.title, style = MaterialTheme.typography.titleMedium)
                Text(task.userFacingSummary, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                ScheduledTasksScreenCopy.lifecycleLabel(task.lifecycle),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The copy helpers return null when there is nothing to say, and the line is then left
        // out. The next-run text also depends on the watch checks.
        ScheduledTasksScreenCopy.nextLine(task.nextRunAt, task.watchChecks)?.let { nextLine ->
            Text(nextLine, style = MaterialTheme.typography.labelMedium)
        }
        ScheduledTasksScreenCopy.watchChecksLine(task.watchChecks)?.let { watchLine ->
            Text(watchLine, style = MaterialTheme.typography.labelMedium)
        }
        // The last-run line appears only once the task has run at least once, and it pairs the
        // time with the outcome.
        task.lastRunAt?.let { lastRunAt ->
            Text(
                ScheduledTasksScreenCopy.lastRunLine(lastRunAt, task.lastRunOutcome),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

    @Composable
    private fun PrimaryCommands(
        task: ScheduledTaskDto,
        actions: ScheduledWorkActions,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VxbeButton(onClick = { actions.runNow(task.scheduledTaskId, task.sessionId) }) {
                Text("Run now")
            }
            // One button both shows and performs the toggle. Only the Paused lifecycle offers
            // Resume; every other lifecycle offers Pause.
            val paused = task.lifecycle == ScheduleLifecycle.Paused
            VxbeOutlinedButton(onClick = {
                if (paused) {
                    actions.resume(task.scheduledTaskId, task.sessionId)
                } else {
                    actions.pause(task.scheduledTaskId, task.sessionId)
                }
            }) {
                Text(if (paused) "Resume" else "Pause")
            }
        }
    }

    @Composable
    private fun SecondaryCommands(
        task: ScheduledTaskDto,
        showHistory: Boolean,
        actions: ScheduledWorkActions,
        onEdit: () -> Unit,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VxbeOutlinedButton(onClick = onEdit) {
                Text("Edit")
            }
            // Only the title is handed to the assistant. Changes beyond name and simple timing go
            // through that conversation rather than the Edit form.
            VxbeTextButton(onClick = { actions.askBuddy(task.title) }) {
                Text("Ask Buddy about changes")
            }
            if (showHistory) {
                VxbeOutlinedButton(onClick = { actions.openDetail(task.scheduledTaskId) }) {
                    Text("View history")
                }
            }
            // Kept as the exact opposite of the history button, so each card shows exactly one of
            // View history or Delete.
            if (!showHistory) {
                VxbeTextButton(
                    onClick = { actions.delete(task.scheduledTaskId, task.sessionId) },
                ) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }

    @Composable
    private fun History(
        task: ScheduledTaskDto,
        content: ScheduledTasksContent,
    ) {
        Text("Recent runs", style = MaterialTheme.typography.titleMedium)
        // The content holds run history for one task at a time. If it belongs to a different task,
        // or to none yet, a placeholder is shown and the function returns before listing runs that
        // would belong to the wrong task.
        if (content.selectedRunHistoryTaskId != task.scheduledTaskId) {
            DesktopStatusMessage("Checking recent runs...", isError = false)
            return
        }
        content.runHistoryMessage?.let { message ->
            DesktopStatusMessage(message, isError = false)
        }
        // Each run shows its outcome and scheduled time on one line, with a short text under it.
        content.recentRuns.forEach { run ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = ScheduledTasksScreenCopy.runHistoryStatusLine(run.outcome, run.scheduledFor),
                    style = MaterialTheme.typography.labelMedium,
                )
                // The text falls back from the run's summary to its failure reason, and then to a
                // fixed notice when both are null.
                Text(
                    run.safeSummary ?: run.safeFailureReason ?: "No summary available.",
                )
            }
        }
    }
}
