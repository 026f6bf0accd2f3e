/*
 * Gives the compact rail a control that opens a searchable thread picker: a transparent
 * search-glyph button asks the caller to expand a dropdown holding a filter field and the matching
 * threads. All state is hoisted. Expansion, query, the already filtered threads and the result
 * count come in from the caller, and every change goes back out through the callbacks, so the menu
 * shows only what the caller passes in. When the menu content appears, the filter field takes
 * focus. Submitting picks the first listed thread and clicking a row picks that thread, while the
 * current thread's row is disabled.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.BuddyThreadSummary

internal object CompactThreadSearchMenu {
    @Composable
    fun Content(
        expanded: Boolean,
        query: String,
        threads: List<BuddyThreadSummary>,
        resultCount: Int,
        selectedSessionId: String?,
        enabled: Boolean,
        focusRequester: FocusRequester,
        onExpandedChange: (Boolean) -> Unit,
        onQueryChange: (String) -> Unit,
        onSelectSession: (String) -> Unit,
    ) {
        // The dropdown sits in the same Box as the trigger, so it is placed relative to the
        // trigger's full-width area.
        Box(modifier = Modifier.fillMaxWidth()) {
            // The trigger can only ask to open the menu; closing comes through the dropdown's
            // dismiss request.
            Trigger(
                enabled = enabled,
                onClick = { onExpandedChange(true) },
            )
            Items(
                expanded = expanded,
                query = query,
                threads = threads,
                resultCount = resultCount,
                selectedSessionId = selectedSessionId,
                focusRequester = focusRequester,
                onDismiss = { onExpandedChange(false) },
                onQueryChange = onQueryChange,
                onSelectSession = onSelectSession,
            )
        }
    }

    @Composable
    private fun Trigger(
        enabled: Boolean,
        onClick: () -> Unit,
    ) {
        // With a transparent color only the glyph is visible, and when enabled is false the click
        // is blocked, so the menu cannot be opened.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
            enabled = enabled,
            shape = VxbeDesktopShapes.compactControl,
            color = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            CompactThreadMenuContent(label = "Find thread")
        }
    }

    @Composable
    private fun Items(
        expanded: Boolean,
        query: String,
        threads: List<BuddyThreadSummary>,
        resultCount: Int,
        selectedSessionId: String?,
        focusRequester: FocusRequester,
        onDismiss: () -> Unit,
        onQueryChange: (String) -> Unit,
        onSelectSession: (String) -> Unit,
    ) {
        // Bounding the width keeps the menu between 248 and 320 dp, so a long title is cut with an
        // ellipsis instead of widening the menu past 320 dp.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = Modifier.widthIn(min = 248.dp, max = 320.dp),
        ) {
            // Keyed on the requester, so typing a new query does not refocus the field; the effect
            // reruns only when the content re-enters composition or a different requester is
            // passed.
            LaunchedEffect(focusRequester) {
                focusRequester.requestFocus()
            }
            // Submit looks only at the first thread in the order given. For example, with threads
            // [A, B] and A already selected, nothing happens rather than falling through to B.
            // Clearing sends an empty query through the same change callback.
            DesktopThreadFilterField(
                query = query,
                resultCount = resultCount,
                focusRequester = focusRequester,
                onQueryChange = onQueryChange,
                onSubmit = {
                    threads.firstOrNull()
                        ?.takeIf { it.session.sessionId != selectedSessionId }
                        ?.let { onSelectSession(it.session.sessionId) }
                },
                onClear = { onQueryChange("") },
            )
            // With no matches, one placeholder row appears under the filter field, which stays
            // editable.
            if (threads.isEmpty()) {
                EmptyItem()
            }
            for (thread in threads) {
                ThreadItem(
                    thread = thread,
                    selected = thread.session.sessionId == selectedSessionId,
                    onSelect = onSelectSession,
                )
            }
        }
    }

    @Composable
    private fun EmptyItem() {
        // An empty click handler together with enabled set to false makes this row purely
        // informational.
        DropdownMenuItem(
            text = { Text("No threads found") },
            onClick = {},
            enabled = false,
        )
    }

    @Composable
    private fun ThreadItem(
        thread: BuddyThreadSummary,
        selected: Boolean,
        onSelect: (String) -> Unit,
    ) {
        // Choosing a row only reports the session id; this code does not dismiss the menu, so
        // closing after a selection is left to the caller.
        DropdownMenuItem(
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A weight of 1 lets the title take the remaining width and ellipsize on
                        // one line, leaving room for the attention label.
                        Text(
                            text = thread.session.title,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = VxbeDesktopType.navigationLabel,
                        )
                        // The attention label receives the session's needs-you count.
                        DesktopThreadRow.AttentionLabel(thread.session.needsYouCount)
                    }
                    // The origin line is shown only when desktopThreadOriginLine returns a value
                    // for this thread.
                    desktopThreadOriginLine(thread)?.let { originLine ->
                        Text(
                            text = originLine,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = VxbeDesktopType.interfaceMeta,
                        )
                    }
                }
            },
            onClick = { onSelect(thread.session.sessionId) },
            leadingIcon = {
                Icon(
                    imageVector = desktopThreadIcon(thread),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            },
            enabled = !selected,
        )
    }

    // The trigger's face in the compact rail: a search glyph that carries the label as its
    // description, as the rail's destination rows do.
    @Composable
    private fun CompactThreadMenuContent(label: String) {
        Row(
            modifier = Modifier.padding(horizontal = VxbeDesktopSpacing.controlInset, vertical = VxbeDesktopSpacing.tight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This icon is the only accessible text for the trigger, because the label is passed
            // as its content description rather than drawn.
            Icon(
                imageVector = Icons.Rounded.Search,
                contentDescription = label,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
