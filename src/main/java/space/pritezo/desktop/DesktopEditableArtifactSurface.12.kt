package space.pritezo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.DocumentBlockModel

// Shows a "Language" placeholder behind the field while the code block has no language.
@Composable
private fun codeBlockTextFieldDecorator(
    block: DocumentBlockModel.Code,
    languageStyle: TextStyle,
    innerTextField: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        if (block.language.isNullOrEmpty()) {
            Text(
                text = "Language",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = languageStyle,
            )
        }
        // Drawn after the placeholder, so the field sits on top of it in the Box; both align
        // top-start, so the hint lines up with where typed text begins.
        innerTextField()
    }
}

private fun onCodeBlockEdited(
    actions: DesktopEditableArtifactPanelActions,
    block: DocumentBlockModel.Code,
    text: String,
) {
    // Sends the field's whole text, addressed by blockId rather than by position.
    actions.onEditBlock(block.blockId, text)
}

private fun applyCellDescription(
    cellDescription: String,
    semantics: SemanticsPropertyReceiver,
) {
    // Assigning replaces any contentDescription already set on this node.
    semantics.contentDescription = cellDescription
}

private fun onTableCellEdited(
    actions: DesktopEditableArtifactPanelActions,
    block: DocumentBlockModel.Table,
    rowIndex: Int,
    columnIndex: Int,
    text: String,
) {
    // Indices are passed on as given; nothing here checks them against the table's row or column
    // count.
    actions.onEditTableCell(block.blockId, rowIndex, columnIndex, text)
}

@Composable
private fun AxisRemoveIcon(description: String) {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = description,
        modifier = Modifier.size(BLOCK_REMOVE_GLYPH),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun BlockControlIcon(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String,
) {
    // Uses the same BLOCK_REMOVE_GLYPH size as AxisRemoveIcon, so control and remove glyphs match.
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier.size(BLOCK_REMOVE_GLYPH),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun addBlockLabel(kind: DocumentBlockKind) {
    Text(
        text = documentAddBlockLabel(kind),
        style = VxbeDesktopType.interfaceAction,
    )
}

// Closes the menu before handing the chosen kind on.
private fun onAddBlockSelected(
    onAddBlock: (DocumentBlockKind) -> Unit,
    kind: DocumentBlockKind,
    open: androidx.compose.runtime.MutableState<Boolean>,
) {
    open.value = false
    onAddBlock(kind)
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.addBlockMenuItems(
    onAddBlock: (DocumentBlockKind) -> Unit,
    open: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Adds one item per DocumentBlockKind entry, in declaration order. Each click lambda is
    // remembered per onAddBlock and kind.
    DocumentBlockKind.entries.forEach { kind ->
        DropdownMenuItem(
            text = { addBlockLabel(kind) },
            onClick = remember(onAddBlock, kind) { { onAddBlockSelected(onAddBlock, kind, open) } },
        )
    }
}
