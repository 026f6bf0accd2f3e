/*
 * Renders the desktop form for editing a scheduled task's title and timing. Every control reads
 * and writes a shared mutable ScheduledTaskEditState directly. Timing either shows a read-only
 * explanation with a button that calls askBuddy, or lets the user switch between one-time and
 * recurring modes. OneTimeFields only raises picker flags on the draft; Pickers, which Content
 * does not call, must be composed by the caller to show the dialogs and write the chosen values
 * back.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.settings.SchedulePlanningPolicy

internal object DesktopScheduledTaskEditRenderer {
    @Composable
    fun Content(
        draft: ScheduledTaskEditState,
        askBuddy: () -> Unit,
        save: () -> Unit,
        dismiss: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .widthIn(min = 420.dp, max = 560.dp)
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Enter goes through desktopFormKeys to save or dismiss. submitEnabled is tied to a
            // non-blank title, and the recurring field below passes the same gate.
            OutlinedTextField(
                value = draft.title,
                onValueChange = { draft.title = it },
                modifier = Modifier.fillMaxWidth().desktopFormKeys(
                    DesktopFormEnterBehavior.Submit,
                    submitEnabled = draft.title.isNotBlank(),
                    onSubmit = save,
                    onDismiss = dismiss
                ),
                singleLine = true,
                label = { Text("Title") }
            )
            Text("Change the name and simple timing here. Ask Buddy to change what happens, who it's for, or a more unusual schedule.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Timing", style = MaterialTheme.typography.titleMedium)
            Timing(draft, askBuddy, save, dismiss)
            // timingError is set outside this renderer. It is cleared here when the recurring
            // text, date or time changes, but not when the mode changes.
            draft.timingError?.let { DesktopStatusMessage(it, isError = true) }
        }
    }

    @Composable private fun Timing(draft: ScheduledTaskEditState, askBuddy: () -> Unit, save: () -> Unit, dismiss: () -> Unit) {
        // An uneditable timing returns early, so the mode buttons, fields and time zone line are
        // never shown. watchTiming only chooses which explanation is shown.
        if (!draft.timingEditable) {
            Text("This timing needs Buddy", style = MaterialTheme.typography.titleMedium)
            Text(if (draft.watchTiming) "This watch chooses when it checks. Its timing stays unchanged unless you ask Buddy to change it." else "This schedule uses an exact rule. Its timing will stay unchanged unless you ask Buddy to change it.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            VxbeTextButton(onClick = askBuddy) { Text("Ask Buddy to help") }
            return
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The filled button marks the current mode. Any mode value other than "one_time"
            // counts as recurring, so "On a schedule" is filled even for values this form never
            // sets.
            if (draft.mode == "one_time") VxbeButton(onClick = { draft.mode = "one_time" }) { Text("At a time") } else VxbeOutlinedButton(onClick = { draft.mode = "one_time" }) { Text("At a time") }
            if (draft.mode != "one_time") VxbeButton(onClick = { draft.mode = "recurring" }) { Text("On a schedule") } else VxbeOutlinedButton(onClick = { draft.mode = "recurring" }) { Text("On a schedule") }
        }
        // One-time mode shows the date and time buttons. Any other mode shows a free-text
        // recurring expression.
        if (draft.mode == "one_time") OneTimeFields(draft) else OutlinedTextField(value = draft.recurringExpression, onValueChange = { draft.recurringExpression = it; draft.timingError = null }, modifier = Modifier.fillMaxWidth().desktopFormKeys(DesktopFormEnterBehavior.Submit, submitEnabled = draft.title.isNotBlank(), onSubmit = save, onDismiss = dismiss), singleLine = true, label = { Text("On a schedule") }, supportingText = { Text("Describe when it should repeat.") })
        Text("Times use the saved time zone shown below.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(draft.timezone)
    }

    @Composable private fun OneTimeFields(draft: ScheduledTaskEditState) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // ifBlank { null } turns an empty date or time into null, so the elvis fallback shows
            // the prompt instead of formatting an empty string.
            VxbeOutlinedButton(onClick = { draft.showDatePicker = true }, modifier = Modifier.weight(1f)) { Text(draft.date.ifBlank { null }?.let(SchedulePlanningPolicy::displayDate) ?: "Choose date") }
            VxbeOutlinedButton(onClick = { draft.showTimePicker = true }, modifier = Modifier.weight(1f)) { Text(draft.time.ifBlank { null }?.let(SchedulePlanningPolicy::displayTime) ?: "Choose time") }
        }
    }

    /**
     * A blank date opens the picker on today's date in the draft's time zone, while a blank time
     * passes null. Cancelling only closes the dialog. Confirming stores the value, clears
     * timingError and closes it.
     */
    @Composable fun Pickers(draft: ScheduledTaskEditState) {
        if (draft.showDatePicker) DesktopFriendlyDatePickerDialog(draft.date.ifBlank { SchedulePlanningPolicy.todayIsoDate(draft.timezone) }, { draft.showDatePicker = false }, { draft.date = it; draft.timingError = null; draft.showDatePicker = false })
        if (draft.showTimePicker) DesktopFriendlyTimePickerDialog(draft.time.ifBlank { null }, { draft.showTimePicker = false }, { draft.time = it; draft.timingError = null; draft.showTimePicker = false })
    }
}
