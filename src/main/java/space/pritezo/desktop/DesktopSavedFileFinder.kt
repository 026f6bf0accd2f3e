/*
 * Shows a name filter over saved files: typing narrows the list case-insensitively, Escape calls
 * onDismiss, and each match renders as a previewable row. The query is local state, and the
 * filtered list is recomputed only when the query or the input list changes.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.model.SavedItem

@Composable
fun DesktopSavedFileFinder(
    savedFiles: List<SavedItem>,
    onPreview: (SavedItem) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by remember { mutableStateOf("") }
    // Keyed on both inputs so a new file list refilters without typing. Trimming means "  rep "
    // still matches "Q3 Report.pdf", and a blank query keeps every file because every name
    // contains the empty string.
    val filteredFiles = remember(savedFiles, query) {
        val trimmed = query.trim()
        savedFiles.filter { it.name.contains(trimmed, ignoreCase = true) }
    }
    // Keyed on onDismiss so a new callback replaces the stale one. Only an Escape key-down returns
    // true and consumes the event; key-up and every other key return false and keep propagating.
    val keyHandler = remember(onDismiss) {
        { keyEvent: KeyEvent ->
            when {
                keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Escape -> {
                    onDismiss()
                    true
                }
                else -> false
            }
        }
    }

    // Placing the handler on the Column lets Escape reach it while focus is in the text field, as
    // long as the field does not consume the key first.
    Column(
        modifier = modifier
            .padding(vertical = VxbeDesktopSpacing.tight)
            .onKeyEvent(keyHandler),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth()
                .desktopFormKeys(DesktopFormEnterBehavior.MoveNext),
            label = { Text(text = "Name") },
            singleLine = true,
        )

        if (filteredFiles.isEmpty()) {
            Text(
                text = when {
                    // An empty input list also yields an empty filtered list, so this case is
                    // checked first to tell "nothing saved" apart from "no match".
                    savedFiles.isEmpty() ->
                        "No saved files to show here yet. You can ask Buddy to find a past result."
                    else -> "No filenames match. Try a different word."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VxbeDesktopType.interfaceBody,
            )
        } else {
            // Height is capped at 260 dp; longer lists scroll inside this column.
            LazyColumn(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 260.dp),
                verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
            ) {
                // Each item is keyed by its actionId and fileId pair, and each pair must be unique
                // within the list, since LazyColumn rejects duplicate keys.
                items(
                    items = filteredFiles,
                    key = { file -> file.actionId to file.fileId },
                ) { file ->
                    DesktopSavedFile(savedItem = file, onPreviewSavedItem = onPreview)
                }
            }
        }
    }
}
