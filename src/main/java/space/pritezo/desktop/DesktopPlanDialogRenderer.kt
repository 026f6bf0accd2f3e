/*
 * Lays out the desktop plan dialog: buttons that open date and time pickers, a time zone note, and
 * a multi-line instruction field with keyboard submit and dismiss. Both composables hold no state
 * of their own. The caller owns the date, time, instruction and the picker show flags, and picker
 * selections come back through the select callbacks into Content's parameters.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.settings.SchedulePlanningPolicy

internal object DesktopPlanDialogRenderer {
    @Composable
    fun Content(
        date: String,
        time: String?,
        timeZoneId: String,
        instruction: String,
        showDatePicker: () -> Unit,
        showTimePicker: () -> Unit,
        onInstructionChange: (String) -> Unit,
        onContinue: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        // Width stays between 420 and 560 dp, so the full-width buttons and field share that
        // range.
        Column(
            modifier = Modifier.widthIn(min = 420.dp, max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            VxbeOutlinedButton(onClick = showDatePicker, modifier = Modifier.fillMaxWidth()) {
                Text(SchedulePlanningPolicy.displayDate(date))
            }
            VxbeOutlinedButton(onClick = showTimePicker, modifier = Modifier.fillMaxWidth()) {
                // A null time means no time is chosen yet, so the button shows a prompt instead of
                // a formatted time.
                Text(time?.let(SchedulePlanningPolicy::displayTime) ?: "Add a time")
            }
            // The zone note matters only for a chosen time, so it is hidden while time is null.
            if (time != null) {
                Text("Times use $timeZoneId.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Submit through desktopFormKeys calls onContinue only while the instruction is
            // non-blank. For example, "   " keeps it disabled.
            OutlinedTextField(
                value = instruction,
                onValueChange = onInstructionChange,
                label = { Text("What should Vxbe do?") },
                supportingText = {
                    Text("Add context, constraints, links, emails, channels, or success criteria.")
                },
                minLines = 3,
                maxLines = 7,
                modifier = Modifier.fillMaxWidth().desktopFormKeys(
                    enterBehavior = DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                    submitEnabled = instruction.isNotBlank(),
                    onSubmit = onContinue,
                    onDismiss = onDismiss,
                ),
            )
        }
    }

    @Composable
    fun Pickers(
        showDate: Boolean,
        showTime: Boolean,
        date: String,
        time: String?,
        dismissDate: () -> Unit,
        dismissTime: () -> Unit,
        selectDate: (String) -> Unit,
        selectTime: (String) -> Unit,
    ) {
        // The two flags are checked separately, so both dialogs render if both are true.
        if (showDate) DesktopFriendlyDatePickerDialog(date, dismissDate, selectDate)
        if (showTime) DesktopFriendlyTimePickerDialog(time, dismissTime, selectTime)
    }
}
