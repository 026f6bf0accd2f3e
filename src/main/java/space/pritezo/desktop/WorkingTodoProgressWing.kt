/*
 * Shows a to-do snapshot as a wing panel. desktopWorkingTodoSummary counts the completed items and
 * their ratio, and that result feeds both the header's count label and the progress bar. Below the
 * bar, a scrolling list shows each item's text with its status label. The summary and the list
 * read the same snapshot in one composition, so the bar, the label and the rows always agree.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.ModelWorkingTodoStatus
import space.pritezo.app.ui.home.HomeScreenCopy

/** The wing's working notes: Buddy's to-do list for the current reply, with its progress. */
@Composable
internal fun WorkingTodoProgressWing(
    snapshot: ModelWorkingTodoSnapshotModel,
    modifier: Modifier = Modifier,
) {
    val summary = desktopWorkingTodoSummary(snapshot)
    DesktopWingPanel(
        eyebrow = HomeScreenCopy.WORKING_NOTES_TITLE,
        modifier = modifier,
        detail = HomeScreenCopy.workingNotesProgressLabel(summary.completed, summary.total),
    ) {
        // The value stays within 0..1 because completed can never exceed total; an empty list
        // gives 0, an empty bar.
        LinearProgressIndicator(
            progress = { summary.progress },
            modifier = Modifier.fillMaxWidth(),
        )
        // weight(1f) gives the list the height the panel has left after the bar, and the scroll
        // lets a long list overflow that height instead of pushing the panel taller.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
        ) {
            snapshot.todos.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro)) {
                    Text(
                        text = item.todo,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = VxbeDesktopType.interfaceBody,
                    )
                    Text(
                        text = HomeScreenCopy.workingNoteStatusLabel(item.status),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VxbeDesktopType.interfaceMeta,
                    )
                }
            }
        }
    }
}

/** Completed and total counts; an empty list counts as no progress. */
internal fun desktopWorkingTodoSummary(snapshot: ModelWorkingTodoSnapshotModel): DesktopWorkingTodoSummary {
    val total = snapshot.todos.size
    // Only Completed counts as done; every other status adds to total alone.
    val completed = snapshot.todos.count { it.status == ModelWorkingTodoStatus.Completed }
    return DesktopWorkingTodoSummary(
        completed = completed,
        total = total,
        progress = if (total == 0) 0f else completed.toFloat() / total,
    )
}
