/*
 * Holds Compose-observable form fields for editing a scheduled task, seeded from the draft
 * ScheduledTaskEditPolicy builds from the task's wake policy. The UI mutates the fields directly,
 * and save turns them into a trimmed title plus an optional schedule for the caller's callback.
 */
package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import space.pritezo.app.api.ScheduleSpecDto
import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.ui.settings.ScheduledTaskEditPolicy

/** Form state for editing a scheduled task. Owns all field mutation and validation. */
internal class ScheduledTaskEditState(task: ScheduledTaskDto) {
    /**
     * Computed once at construction, so timingEditable and watchTiming stay fixed for this state's
     * lifetime.
     */
    private val initial = ScheduledTaskEditPolicy.draftFor(task.wakePolicy)
    val timingEditable: Boolean = initial.timingEditable
    val watchTiming: Boolean = initial.watchTiming

    var title by mutableStateOf(task.title)
    var mode by mutableStateOf(initial.mode)
    var date by mutableStateOf(initial.date)
    var time by mutableStateOf(initial.time)
    var timezone by mutableStateOf(initial.timezone)
    var recurringExpression by mutableStateOf(initial.recurringExpression)
    /**
     * Null means no error; only a failed save sets it, and nothing here clears it.
     */
    var timingError by mutableStateOf<String?>(null)
    var showDatePicker by mutableStateOf(false)
    var showTimePicker by mutableStateOf(false)

    fun save(onSave: (title: String, spec: ScheduleSpecDto?) -> Unit) {
        // Timing fields are ignored when not editable, so the callback gets a null schedule.
        if (!timingEditable) {
            onSave(title.trim(), null)
            return
        }
        val result = ScheduledTaskEditPolicy.createSchedule(
            mode = mode,
            date = date,
            time = time,
            timezone = timezone,
            recurringExpression = recurringExpression,
        )
        val spec = result.schedule
        // On failure onSave is skipped and a fallback message covers a null policy message.
        if (spec == null) timingError = result.message ?: "Check the timing before saving."
        else onSave(title.trim(), spec)
    }
}
