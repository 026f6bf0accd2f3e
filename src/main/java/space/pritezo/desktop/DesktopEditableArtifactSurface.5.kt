package space.pritezo.desktop

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import space.pritezo.app.data.DocumentBlockModel

@Composable
private fun DesktopDocumentTableBlockEditor(
    block: DocumentBlockModel.Table,
    attended: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    // Column count comes from the first row only, so a table with no rows counts as 0 columns and
    // never shows column controls.
    val columnCount = block.rows.firstOrNull()?.size ?: 0
    val reducedMotion = rememberDesktopAnimationsEnabled()
    Column(
        modifier = modifier.animateContentSize(
            animationSpec = if (reducedMotion) DesktopMotion.resistant() else snap(),
        ),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        // Column controls appear only while attended and with at least two columns.
        if (attended && columnCount > 1) {
            DesktopDocumentTableColumnControls(
                blockId = block.blockId,
                width = columnCount,
                actions = actions,
            )
        }

        block.rows.forEachIndexed { rowIndex, row ->
            if (rowIndex > 0) {
                // The rule goes between rows, never above the first, so n rows get n-1 rules.
                DesktopDocumentTableRule()
            }
            DesktopDocumentTableRow(
                block = block,
                rowIndex = rowIndex,
                row = row,
                attended = attended,
                actions = actions,
            )
        }

        // Add-row and add-column buttons, shown only while the block is attended.
        if (attended) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on actions and block so the lambda is rebuilt when either changes and
                // always passes the current blockId.
                val onAddTableRow = remember(actions, block) { { actions.onAddTableRow(block.blockId) } }
                VxbeTextButton(
                    onClick = onAddTableRow,
                ) {
                    Text("Add row", style = MaterialTheme.typography.labelSmall)
                }
                val onAddTableColumn = remember(actions, block) { { actions.onAddTableColumn(block.blockId) } }
                VxbeTextButton(
                    onClick = onAddTableColumn,
                ) {
                    Text("Add column", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
