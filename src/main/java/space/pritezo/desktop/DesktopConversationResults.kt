/*
 * Renders saved files as clickable cards under a "Saved for you" heading. DesktopSavedFiles emits
 * one DesktopSavedFile per item, in list order. Each card picks an icon from the file name's
 * extension and shows the name with a kind and size detail line. A click passes the item to the
 * caller's onPreviewSavedItem.
 */
package space.pritezo.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.model.SavedItem
import java.util.Locale

@Composable
internal fun DesktopSavedFiles(
    savedFiles: List<SavedItem>,
    onPreviewSavedItem: (SavedItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight)) {
        Text(
            text = "Saved for you",
            style = VxbeDesktopType.interfaceAction,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Items are emitted in list order without keys. An empty list leaves only the heading
        // visible.
        savedFiles.forEach { savedItem -> DesktopSavedFile(savedItem, onPreviewSavedItem) }
    }
}

@Composable
internal fun DesktopSavedFile(
    savedItem: SavedItem,
    onPreviewSavedItem: (SavedItem) -> Unit,
) {
    // Only items with both an action and a file can be opened.
    val actionAvailable = !savedItem.actionId.isNullOrBlank() && !savedItem.fileId.isNullOrBlank()
    // When actionAvailable is false the Surface is disabled, so onPreviewSavedItem never fires for
    // that item. The width modifiers make the card fill its parent up to 520dp and no wider.
    Surface(
        onClick = { onPreviewSavedItem(savedItem) },
        enabled = actionAvailable,
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            VxbeDesktopSpacing.hairline,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
        ),
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = VxbeDesktopSpacing.controlInset,
                vertical = VxbeDesktopSpacing.controlInset,
            ),
            horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description; the name text beside it carries the label.
            Icon(
                imageVector = desktopSavedFileIcon(savedItem.name),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(22.dp),
            )
            // Weight 1f gives the text column all remaining row width, which keeps the trailing
            // arrow at the card's right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = savedItem.name,
                    style = VxbeDesktopType.interfaceAction,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank labels are dropped so no stray separator appears. For example, kind "PDF"
                // with size "" gives "PDF", and two blank labels give an empty string, which is
                // still rendered.
                val detail = listOf(savedItem.kindLabel, savedItem.sizeLabel)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(
                    text = detail,
                    style = VxbeDesktopType.interfaceMeta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = "Open this saved file",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(15.dp),
            )
        }
    }
}

/**
 * The extension is the text after the last dot, lowercased with Locale.ROOT so matching does not
 * depend on the system locale. "Report.Final.PDF" yields "pdf" and the PDF icon. "archive.tar.gz"
 * yields "gz", and a name with no dot yields "", so both fall back to Description.
 */
private fun desktopSavedFileIcon(name: String): ImageVector =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "pdf" -> Icons.Rounded.PictureAsPdf
        "png", "jpg", "jpeg", "webp", "gif" -> Icons.Rounded.Image
        "xlsx", "xls", "csv", "ods" -> Icons.Rounded.TableChart
        else -> Icons.Rounded.Description
    }
