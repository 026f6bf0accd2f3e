package space.pritezo.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.datetime.LocalTime
import space.pritezo.app.ui.settings.SchedulePlanningPolicy

/**
 * Calendar dialog for an ISO yyyy-MM-dd [date]. Days before today cannot be picked; Choose hands
 * the picked day on as an ISO date.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DesktopFriendlyDatePickerDialog(
    date: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val today = remember { SchedulePlanningPolicy.todayIsoDate() }
    val state = rememberDatePickerState(
        initialSelectedDateMillis = SchedulePlanningPolicy.datePickerMillis(date),
        selectableDates = remember(today) {
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    SchedulePlanningPolicy.isSelectableDate(utcTimeMillis, today)
            }
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            VxbeTextButton(
                onClick = {
                    state.selectedDateMillis?.let { onSelect(SchedulePlanningPolicy.isoDateFromPickerMillis(it)) }
                },
                enabled = state.selectedDateMillis != null,
            ) { Text("Choose") }
        },
        dismissButton = { VxbeTextButton(onClick = onDismiss) { Text("Cancel") } },
    ) {
        DatePicker(state = state)
    }
}

/**
 * Clock dialog for an ISO HH:mm [time], starting at 9:00 AM when no time is set. Choose hands the
 * picked time on as HH:mm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DesktopFriendlyTimePickerDialog(
    time: String?,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val initial = remember(time) { time?.let { runCatching { LocalTime.parse(it) }.getOrNull() } }
    val state = rememberTimePickerState(
        initialHour = initial?.hour ?: 9,
        initialMinute = initial?.minute ?: 0,
        is24Hour = false,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            VxbeTextButton(
                onClick = {
                    onSelect("${state.hour.toString().padStart(2, '0')}:${state.minute.toString().padStart(2, '0')}")
                },
            ) { Text("Choose") }
        },
        dismissButton = { VxbeTextButton(onClick = onDismiss) { Text("Cancel") } },
        text = { TimePicker(state = state) },
    )
}
