package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

@Composable
private fun DesktopDocumentTableRule() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(VxbeDesktopSpacing.hairline)
                .background(MaterialTheme.colorScheme.outlineVariant),
    )
}

@Composable
private fun DesktopDocumentBlockMarker(kind: DocumentBlockKind) {
    val marker = documentBlockMarker(kind)
    // Leading gutter for the block-kind marker.
    Box(
        modifier = Modifier.width(BLOCK_MARGIN),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The gutter keeps its BLOCK_MARGIN width even when the kind has no marker, so block
        // content stays aligned across kinds.
        if (marker != null) {
            // Alpha 0.7 keeps the marker dimmer than the block text.
            Text(
                text = marker,
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            )
        }
    }
}

// Direct, quiet controls that reveal while the block is attended and
// withdraw when attention leaves.
@Composable
private fun DesktopDocumentBlockControls(
    kind: DocumentBlockKind,
    blockId: String,
    attended: Boolean,
    actions: DesktopEditableArtifactPanelActions,
) {
    val animations = rememberDesktopAnimationsEnabled()
    // Every control is enabled only while attended, so controls that have withdrawn do not take
    // clicks.
    Row(
        modifier =
            Modifier
                .desktopQuietReveal(attended, animations),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each click lambda is remembered against actions and blockId, so one instance survives
        // recomposition and is rebuilt only when either changes. The offset -1 moves the block up
        // one place.
        DesktopDocumentBlockControl(
            icon = Icons.Rounded.KeyboardArrowUp,
            description = EditableArtifactScreenCopy.moveBlockUpDescription(kind),
            enabled = attended,
            onClick = remember(actions, blockId) { { actions.onMoveBlock(blockId, -1) } },
        )
        // Offset 1 moves the block down one place, remembered the same way as the move-up lambda.
        DesktopDocumentBlockControl(
            icon = Icons.Rounded.KeyboardArrowDown,
            description = EditableArtifactScreenCopy.moveBlockDownDescription(kind),
            enabled = attended,
            onClick = remember(actions, blockId) { { actions.onMoveBlock(blockId, 1) } },
        )
        DesktopDocumentBlockControl(
            icon = Icons.Rounded.Close,
            description = EditableArtifactScreenCopy.removeBlockDescription(kind),
            enabled = attended,
            onClick = remember(actions, blockId) { { actions.onRemoveBlock(blockId) } },
        )
    }
}
