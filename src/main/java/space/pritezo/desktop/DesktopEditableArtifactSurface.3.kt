package space.pritezo.desktop

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.DocumentBlockModel
import space.pritezo.app.data.editText
import space.pritezo.app.data.kind

@Composable
fun DesktopDocumentBlockEditor(
    block: DocumentBlockModel,
    saveEnabled: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Keyed by blockId so a focus flag left over from a previous block is not carried over when
    // this slot shows a different block.
    var focusedWithin by remember(block.blockId) { mutableStateOf(false) }
    // A block is "attended" while hovered or while focus is anywhere inside it.
    val attended = hovered || focusedWithin
    val kind = block.kind()
    // hasFocus is true while any child holds focus, so focusedWithin covers the whole row, not
    // just the text field.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focusedWithin = it.hasFocus }
            .focusGroup()
            .hoverable(interactionSource),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.Top,
    ) {
        DesktopDocumentBlockMarker(kind)
        // Each editor takes weight(1f) so the marker and controls keep their own width. Tables get
        // attended instead of saveEnabled.
        when (block) {
            is DocumentBlockModel.Heading,
            is DocumentBlockModel.Paragraph,
            is DocumentBlockModel.Bullets,
            is DocumentBlockModel.Numbered,
            -> DesktopDocumentTextBlockField(
                block = block,
                kind = kind,
                saveEnabled = saveEnabled,
                actions = actions,
                modifier = Modifier.weight(1f),
            )
            is DocumentBlockModel.Code -> DesktopDocumentCodeBlockEditor(
                block = block,
                saveEnabled = saveEnabled,
                actions = actions,
                modifier = Modifier.weight(1f),
            )
            is DocumentBlockModel.Table -> DesktopDocumentTableBlockEditor(
                block = block,
                attended = attended,
                actions = actions,
                modifier = Modifier.weight(1f),
            )
        }
        DesktopDocumentBlockControls(kind, block.blockId, attended, actions)
    }
}

@Composable
private fun DesktopDocumentTextBlockField(
    block: DocumentBlockModel,
    kind: DocumentBlockKind,
    saveEnabled: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    // The field always shows block.editText(), so every edit has to come back through
    // onDocumentBlockTextChange to appear. Enter with the primary modifier calls onSave when
    // saveEnabled is true.
    BasicTextField(
        value = block.editText(),
        onValueChange = { actions.onDocumentBlockTextChange(block, it) },
        modifier = modifier.desktopFormKeys(
            DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
            saveEnabled,
            actions.onSave,
            onClose = actions.onClose,
        ),
        textStyle = documentBlockTextStyle(kind),
        singleLine = kind == DocumentBlockKind.Heading,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}
