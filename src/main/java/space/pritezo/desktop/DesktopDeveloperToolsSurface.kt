/*
 * Shows a modal developer-tools overlay for grouped desktop diagnostics. The overlay collects
 * `diagnostics.entries` as Compose state and derives event, warning and error totals by summing
 * `occurrences`. It passes the list and totals to a header, a row of three metric tiles, and then
 * either a placeholder or a lazy list of rows keyed by fingerprint. The header copies the entries
 * to the system clipboard or clears them through the diagnostics object. Its "Copied" flag resets
 * whenever the entries list changes.
 */
package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun DesktopDeveloperToolsOverlay(
    diagnostics: DesktopDeveloperDiagnostics,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each newly emitted list recomposes the overlay, so every count below is recomputed from the
    // current list rather than cached.
    val entries by diagnostics.entries.collectAsState()
    // Totals count occurrences, not entries. For example, two grouped entries with occurrences 3
    // and 1 give eventCount 4, while `entries.size` is 2. An empty list gives 0 everywhere.
    val eventCount = entries.sumOf(DesktopDiagnosticEntry::occurrences)
    // Warning and error totals keep only entries of that severity before summing. Info occurrences
    // therefore show up only in eventCount.
    val warningCount = entries
        .filter { it.fingerprint.severity == DesktopDiagnosticSeverity.Warning }
        .sumOf(DesktopDiagnosticEntry::occurrences)
    val errorCount = entries
        .filter { it.fingerprint.severity == DesktopDiagnosticSeverity.Error }
        .sumOf(DesktopDiagnosticEntry::occurrences)

    // The scrim backdrop at 58% alpha, with 32dp of padding, centres the dialog. The caller's
    // modifier decides how much of the window the backdrop covers.
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.58f))
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The dialog fills the available width up to 960dp and is capped at 720dp tall, so on
        // small windows it shrinks rather than overflowing the padded backdrop.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 960.dp)
                .heightIn(max = 720.dp),
            shape = VxbeDesktopShapes.dialog,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
            shadowElevation = 16.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(VxbeDesktopSpacing.canvas),
            ) {
                // The header receives the list itself, not just counts. It needs the list to build
                // the clipboard text and as the key that resets its copied flag.
                DesktopDeveloperToolsHeader(
                    entries,
                    entries.size,
                    eventCount,
                    diagnostics::clear,
                    onDismiss,
                )
                Spacer(Modifier.height(VxbeDesktopSpacing.section))
                DesktopDeveloperToolsSummary(
                    eventCount = eventCount,
                    warningCount = warningCount,
                    errorCount = errorCount,
                )
                Spacer(Modifier.height(VxbeDesktopSpacing.section))
                // Both branches take `weight(1f)`, so the placeholder or list fills whatever
                // height remains below the header and summary inside the capped dialog.
                if (entries.isEmpty()) {
                    DesktopDeveloperToolsEmpty(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                    ) {
                        // Keys must be unique, and Compose's lazy list rejects duplicate keys.
                        // Fingerprints therefore have to be distinct within one emitted list.
                        // Keying by fingerprint keeps each row tied to its grouped entry when the
                        // list is reordered.
                        items(entries, key = { entry -> entry.fingerprint }) { entry ->
                            DesktopDeveloperDiagnosticRow(entry)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DesktopDeveloperToolsHeader(
    entries: List<DesktopDiagnosticEntry>,
    entryCount: Int,
    eventCount: Int,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The flag lives only in this composition. The effect keyed on `entries` restarts when the
    // list changes (new events or a clear), so the button drops back from "Copied" to "Copy
    // events".
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(entries) { copied = false }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
        ) {
            Text(
                "Developer tools",
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Local diagnostics for this Vxbe Dev run. " +
                    "$eventCount events in $entryCount grouped entries. " +
                    "Message content and credentials are never captured.",
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The flag takes the copy result, so a failed clipboard write leaves the label as "Copy
        // events". Copy and Clear are both disabled while there are no entries.
        VxbeOutlinedButton(
            onClick = { copied = copyDesktopDeveloperDiagnosticsToClipboard(entries) },
            enabled = entryCount > 0,
        ) {
            Text(if (copied) "Copied" else "Copy events")
        }
        VxbeOutlinedButton(
            onClick = onClear,
            enabled = entryCount > 0,
        ) {
            Text("Clear")
        }
        VxbeButton(onClick = onDismiss) {
            Text("Close")
        }
    }
}

/**
 * `runCatching` turns any exception from clipboard access, such as a headless AWT environment,
 * into false instead of crashing the UI. The null owner means no lost-ownership callback is
 * registered.
 */
private fun copyDesktopDeveloperDiagnosticsToClipboard(
    entries: List<DesktopDiagnosticEntry>,
): Boolean = runCatching {
    Toolkit.getDefaultToolkit()
        .systemClipboard
        .setContents(StringSelection(desktopDiagnosticClipboardText(entries)), null)
}.isSuccess

@Composable
private fun DesktopDeveloperToolsSummary(
    eventCount: Int,
    warningCount: Int,
    errorCount: Int,
) {
    // The three tiles share the width equally through `weight(1f)`, whatever their counts.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
        verticalAlignment = Alignment.Top,
    ) {
        DesktopDeveloperToolsMetric(
            label = "All events",
            count = eventCount,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
        // The warning colour matches the Warning branch of the severity colour mapping below, so
        // tiles and row dots agree.
        DesktopDeveloperToolsMetric(
            label = "Warnings",
            count = warningCount,
            color = VxbeDesktopColors.bronzeDeep,
            modifier = Modifier.weight(1f),
        )
        DesktopDeveloperToolsMetric(
            label = "Errors",
            count = errorCount,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun DesktopDeveloperToolsMetric(
    label: String,
    count: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The tile background is the metric colour at 9% alpha. The count text below uses the full
    // colour.
    Surface(
        modifier = modifier,
        shape = VxbeDesktopShapes.compactControl,
        color = color.copy(alpha = 0.09f),
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(modifier = Modifier.padding(VxbeDesktopSpacing.controlInset)) {
            Text(
                text = label,
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = count.toString(),
                style = MaterialTheme.typography.titleLarge,
                color = color,
            )
        }
    }
}

@Composable
private fun DesktopDeveloperToolsEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Waiting for an event.",
            style = VxbeDesktopType.interfaceBody,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun DesktopDeveloperDiagnosticRow(entry: DesktopDiagnosticEntry) {
    val fingerprint = entry.fingerprint
    val severityColor = fingerprint.severity.color()
    // The row's accessibility description joins severity label, source, event and count. Severity
    // Warning, source "sync", event "retry" and 3 occurrences read "Warning sync retry, occurred 3
    // times". A single occurrence still says "times".
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = buildString {
                    append(fingerprint.severity.label())
                    append(' ')
                    append(fingerprint.source)
                    append(' ')
                    append(fingerprint.event)
                    append(", occurred ")
                    append(entry.occurrences)
                    append(" times")
                }
            },
        shape = VxbeDesktopShapes.compactControl,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(VxbeDesktopSpacing.controlInset),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
        ) {
            // An 8dp circle in the severity colour marks each row.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(severityColor),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
            ) {
                // Source and event share one monospace line and are ellipsized, so long
                // identifiers never push the time column out of view.
                Text(
                    text = "${fingerprint.source} · ${fingerprint.event}",
                    style = VxbeDesktopType.interfaceBody,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail line appears only when the fingerprint carries a non-null detail, so
                // rows without one stay a single line high.
                fingerprint.detail?.let { detail ->
                    Text(
                        text = detail,
                        style = VxbeDesktopType.interfaceMeta,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Only the last-seen time is shown, not the first occurrence or the date.
                Text(
                    text = desktopDiagnosticTime(entry.lastSeenAtEpochMillis),
                    style = VxbeDesktopType.interfaceMeta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The repeat marker appears only for repeated entries. For example, 4 occurrences
                // show "×4" in the severity colour, and a single occurrence shows nothing.
                if (entry.occurrences > 1) {
                    Text(
                        text = "×${entry.occurrences}",
                        style = VxbeDesktopType.interfaceBody,
                        color = severityColor,
                    )
                }
            }
        }
    }
}

/**
 * The label is used only in the row's accessibility description, not in visible text.
 */
private fun DesktopDiagnosticSeverity.label(): String = when (this) {
    DesktopDiagnosticSeverity.Info -> "Info"
    DesktopDiagnosticSeverity.Warning -> "Warning"
    DesktopDiagnosticSeverity.Error -> "Error"
}

/**
 * The function is composable because two branches read `MaterialTheme` colours from the current
 * composition.
 */
@Composable
private fun DesktopDiagnosticSeverity.color(): Color = when (this) {
    DesktopDiagnosticSeverity.Info -> MaterialTheme.colorScheme.primary
    DesktopDiagnosticSeverity.Warning -> VxbeDesktopColors.bronzeDeep
    DesktopDiagnosticSeverity.Error -> MaterialTheme.colorScheme.error
}

/**
 * The formatter is shared across all rows. `DateTimeFormatter` is immutable, and the pattern uses
 * 24-hour hours with no date part.
 */
private val DesktopDiagnosticTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Epoch millis are rendered in the system default zone. In a UTC zone, 0 gives "00:00:00" and
 * 3_661_000 gives "01:01:01". Events from different days can show the same time.
 */
private fun desktopDiagnosticTime(epochMillis: Long): String = Instant
    .ofEpochMilli(epochMillis)
    .atZone(ZoneId.systemDefault())
    .format(DesktopDiagnosticTimeFormatter)
