package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Two-step delete: the first button arms the row, after which a confirmation note
// is shown next to the actual delete action and a button that disarms the row again.
@Composable
private fun DesktopDocumentDeleteRowContent(
    armed: MutableState<Boolean>,
    onDelete: () -> Unit,
    isArmed: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Branches on isArmed, not armed.value; the buttons only write armed, so the shown step
        // follows what the caller passes in.
        if (!isArmed) {
            // Keyed on armed, so the same click lambda is reused until another state object
            // arrives.
            VxbeTextButton(onClick = remember(armed) { { armed.value = true } }) {
                Text("Delete…")
            }
            // Unarmed, the row holds only this button.
            return@Row
        }
        // The weighted note takes the leftover width, keeping both buttons at the row's end.
        DesktopPanelNote(
            text = "Delete this document? Buddy won't be able to open it either.",
            modifier = Modifier.weight(1f),
            warning = true,
        )
        VxbeTextButton(onClick = onDelete) { Text("Delete") }
        VxbeTextButton(onClick = remember(armed) { { armed.value = false } }) {
            Text("Cancel")
        }
    }
}
