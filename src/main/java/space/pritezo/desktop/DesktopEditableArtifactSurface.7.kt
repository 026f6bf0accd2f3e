package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import space.pritezo.app.data.DocumentBlockModel
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

@Composable
private fun DesktopDocumentTableRow(
    block: DocumentBlockModel.Table,
    rowIndex: Int,
    row: List<String>,
    attended: Boolean,
    actions: DesktopEditableArtifactPanelActions,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        row.forEachIndexed { columnIndex, cell ->
            val cellDescription = EditableArtifactScreenCopy.tableCellDescription(rowIndex, columnIndex)
            BasicTextField(
                value = cell,
                onValueChange = { text ->
                    actions.onEditTableCell(block.blockId, rowIndex, columnIndex, text)
                },
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = cellDescription }
                    .desktopFormKeys(enterBehavior = DesktopFormEnterBehavior.MoveNext, onEscape = actions.onClose),
                textStyle = VxbeDesktopType.interfaceBody.merge(
                    TextStyle(color = MaterialTheme.colorScheme.onBackground),
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
        // The slot keeps its fixed size even when empty, so every row reserves the same trailing
        // width and cell columns stay aligned between rows with and without the remove button.
        Box(modifier = Modifier.size(DesktopPanel.closeTarget), contentAlignment = Alignment.Center) {
            // The remove control appears only on the attended row and only while the table has
            // more than one row, so this control can never delete the last row.
            if (attended && block.rows.size > 1) {
                val description = EditableArtifactScreenCopy.removeTableRowDescription(rowIndex)
                DesktopDocumentTableAxisRemove(
                    description = description,
                    onRemove = { actions.onRemoveTableRow(block.blockId, rowIndex) },
                )
            }
        }
    }
}

@Composable
private fun DesktopDocumentTableAxisRemove(
    description: String,
    onRemove: () -> Unit,
) {
    IconButton(
        onClick = onRemove,
        modifier = Modifier.size(DesktopPanel.closeTarget),
    ) {
        HintText(
            text = EditableArtifactScreenCopy.TABLE_AXIS_REMOVE,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics { contentDescription = description },
        )
    }
}
