package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

// Draws the row of column controls for a document table block, one remove control per column.
@Composable
private fun DesktopDocumentTableColumnControls(
    blockId: String,
    width: Int,
    actions: DesktopEditableArtifactPanelActions
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.Top
    ) {
        // A width of zero or less draws only the trailing spacer.
        for (columnIndex in 0 until width) {
            // Equal weights give each column control the same share.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                DesktopDocumentTableAxisRemove(
                    description = EditableArtifactScreenCopy.removeTableColumnDescription(columnIndex)
                ) {
                    actions.onRemoveTableColumn(blockId, columnIndex)
                }
            }
        }
        // Keeps a fixed closeTarget-wide gap at the row's end, so the weighted column cells share
        // only the remaining width.
        Spacer(modifier = Modifier.width(DesktopPanel.closeTarget))
    }
}
