/*
 * Draws the desktop document UI: a horizontal strip of document cards with an optional upload card
 * and a folding notice, and a side panel that fades between screen phases and, once a document is
 * loaded, edits its title and blocks. Every edit is handed straight to a
 * DesktopEditableArtifactPanelActions callback, and the fields redraw only from the state passed
 * back in, so the panel holds no document data of its own. Local remembered state covers only view
 * concerns: whether a block is hovered or focused, whether the add-block menu is open, whether
 * delete is armed, and the last upload notice text. Within the loaded editor, canSave is computed
 * once and passed both to the Save button and to each block's Enter-to-save key handling. Hover or
 * focus on a block reveals its move and remove controls and its table editing controls.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.DocumentBlockModel
import space.pritezo.app.data.EditableArtifactAuthor
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.EditableArtifactSaveState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.editText
import space.pritezo.app.data.kind
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

/**
 * Lazy list key for the upload card. It shares one key space with the document cards' artifactIds,
 * so no document may use this id.
 */
private const val UPLOAD_CARD_KEY = "document-upload"

private const val TITLE_ITEM_KEY = "document-title"

/**
 * Fixed card width, so a long title ellipsizes on one line instead of widening the card.
 */
private val CARD_WIDTH = 196.dp

/**
 * Canvas size of the drawn document mark; drawMarkLines spreads its lines over this height and
 * scales their lengths to this width.
 */
private val MARK_WIDTH = 13.dp
private val MARK_HEIGHT = 11.dp
internal val MARK_GLYPH = 14.dp

/**
 * Width of the leading gutter that holds the list marker. It is kept for every kind, even without
 * a marker, so all block text starts at the same x.
 */
private val BLOCK_MARGIN = 18.dp
/**
 * Icon size for the table row and column remove buttons.
 */
private val BLOCK_REMOVE_GLYPH = 13.dp

/**
 * Alpha applied to onSurfaceVariant: MARK_ALPHA for the mark's lines and MARKER_ALPHA for the list
 * marker in the gutter.
 */
private const val MARK_ALPHA = 0.8f
private const val MARKER_ALPHA = 0.7f

/**
 * Card strip: the upload card comes first when onUpload is non-null, then one card per document,
 * keyed by artifactId. LazyRow needs unique keys, so artifactIds must not repeat within documents.
 * Passing onUpload as null hides the upload card.
 */
@Composable
fun DesktopEditableArtifactCardStrip(
  documents: List<EditableArtifactSummaryModel>,
  onOpen: (String) -> Unit,
  onUpload: (() -> Unit)?,
  uploadNotice: String?,
  modifier: Modifier = Modifier,
) {
  // Read once here and passed both to each card's settle modifier and to the notice unfold, so
  // both follow the same setting.
  val animationsEnabled = rememberDesktopAnimationsEnabled()
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    horizontalAlignment = Alignment.Start,
  ) {
    LazyRow(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
      if (onUpload != null) {
        item(key = UPLOAD_CARD_KEY) { DesktopDocumentUploadCard(onUpload = onUpload) }
      }
      if (documents.isNotEmpty()) {
        // Keying by artifactId lets a card keep its identity and settle animation when the list is
        // reordered or items are inserted ahead of it.
        itemsIndexed(items = documents, key = { _, document -> document.artifactId }) { index, document ->
          DesktopDocumentCard(
            document = document,
            onOpen = onOpen,
            modifier = desktopItemSettle(animationsEnabled),
          )
        }
      }
    }
    // Keeps the last shown notice so its text stays in place while the notice folds away.
    var lastUploadNotice by remember { mutableStateOf("") }
    // This is assigned during composition rather than in an effect, so new text is in place on the
    // same frame the notice unfolds. A null notice leaves the old text alone, and the fold-away
    // shows that text. For example, "Uploaded" followed by null keeps "Uploaded" visible while it
    // collapses.
    if (uploadNotice != null && uploadNotice != lastUploadNotice) lastUploadNotice = uploadNotice
    // Visibility follows uploadNotice itself, not lastUploadNotice, so the empty starting value is
    // never shown.
    DesktopUnfold(visible = uploadNotice != null, animationsEnabled = animationsEnabled) {
      Text(
        text = lastUploadNotice,
        color = VxbeDesktopColors.statusDone,
        style = VxbeDesktopType.interfaceMeta,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

/**
 * Clickable card that opens a document. A click calls onOpen with this card's artifactId, hover
 * lifts the card, and the card's spoken description comes from documentCardDescription.
 */
@Composable
internal fun DesktopDocumentCard(
    document: EditableArtifactSummaryModel,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One interaction source feeds both hoverable and desktopHoverLift, so the lift reacts to the
    // hover this card reports.
    val interactionSource = remember { MutableInteractionSource() }
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    // The click lambda is remembered against onOpen and document, so a new one is built only when
    // either changes.
    Surface(
        onClick = remember(onOpen, document) { { onOpen(document.artifactId) } },
        modifier = modifier
            .width(CARD_WIDTH)
            .hoverable(interactionSource)
            .desktopHoverLift(interactionSource, animationsEnabled)
            .semantics { documentCardDescription(document) },
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(VxbeDesktopSpacing.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        DesktopDocumentCardHeader(document)
    }
}

/**
 * Upload card: it uses the same hover lift and border as a document card, but its fill has alpha
 * 0, so only the outline shows. It has no fixed width and sizes to its content.
 */
@Composable
private fun DesktopDocumentUploadCard(
    onUpload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This card has its own interaction source, so its hover lift is independent of the document
    // cards beside it.
    val interactionSource = remember { MutableInteractionSource() }
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    Surface(
        onClick = onUpload,
        modifier = modifier
            .hoverable(interactionSource)
            .desktopHoverLift(interactionSource, animationsEnabled),
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0f),
        border = BorderStroke(VxbeDesktopSpacing.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        DesktopDocumentUploadCardContent()
    }
}

/** Upload card face: the document mark beside the upload label. */
@Composable
private fun DesktopDocumentUploadCardContent() {
    Row(
        modifier =
            Modifier.padding(
                horizontal = VxbeDesktopSpacing.controlInset,
                vertical = VxbeDesktopSpacing.tight,
            ),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DesktopDocumentMark()
        Text(
            text = EditableArtifactScreenCopy.UPLOAD_LABEL,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
        )
    }
}

/**
 * Small drawn document glyph shown on both kinds of card.
 */
@Composable
private fun DesktopDocumentMark(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = MARK_ALPHA)
    // The draw lambda is remembered per ink colour, so it is rebuilt only when the theme colour
    // changes.
    Canvas(
        modifier = modifier.size(width = MARK_WIDTH, height = MARK_HEIGHT),
        onDraw = remember(ink) { { drawMarkLines(ink) } },
    )
}

/**
 * Side panel that switches on the screen phase and hands every phase's content to
 * DesktopEditableArtifactPanelContent with the same actions.
 */
@Composable
fun DesktopEditableArtifactPanel(
    state: ScreenState<EditableArtifactEditorState>,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    // contentKey maps each state to its class. A new Loaded value carrying an edited draft keeps
    // the same key and recomposes in place instead of fading. A change of phase, such as Loading
    // to Loaded or Loaded to Offline, gets a new key and runs the phase fade. The key lambda is
    // built once; the transition is rebuilt only when animationsEnabled flips.
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        contentKey = remember { { phase: ScreenState<EditableArtifactEditorState> -> DesktopEditableArtifactPanelKey(phase) } },
        label = "Document panel phase",
        transitionSpec = remember(animationsEnabled) {
            { DesktopEditableArtifactPanelTransition(animationsEnabled, this) }
        },
    ) { panelState ->
        DesktopEditableArtifactPanelContent(actions, this, panelState)
    }
}

/**
 * Incoming content fades up from alpha 0 while outgoing content fades down to 0, both at once.
 * With animations off, snap() makes the swap immediate but keeps the same ContentTransform shape.
 */
private fun desktopPanelPhaseFade(animationsEnabled: Boolean): ContentTransform =
    if (animationsEnabled) {
        fadeIn(DesktopMotion.calm(), initialAlpha = 0f) togetherWith
            fadeOut(DesktopMotion.calm(), targetAlpha = 0f)
    } else {
        fadeIn(snap(), initialAlpha = 0f) togetherWith fadeOut(snap(), targetAlpha = 0f)
    }

/**
 * One block row: gutter marker, then the kind-specific editor taking the remaining width through
 * weight(1f), then the move and remove controls. The row counts as attended while hovered or while
 * focus is anywhere inside it. That flag reveals the block controls and the table's add and remove
 * controls.
 */
@Composable
fun DesktopDocumentBlockEditor(
    block: DocumentBlockModel,
    saveEnabled: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Keyed on blockId, so the focus flag starts false again if a different block is composed in
    // this slot.
    var focusedWithin by remember(block.blockId) { mutableStateOf(false) }
    // A block is "attended" while hovered or while focus is anywhere inside it.
    val attended = hovered || focusedWithin
    val kind = block.kind()
    // onFocusChanged sits outside focusGroup, so hasFocus is true while any field inside the row
    // holds focus, not only when the row itself is focused.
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
        // The four text kinds share one plain field, while Code and Table get their own editors.
        // The when lists every model subtype, so a new subtype has to be placed here.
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
        // The controls use kind for their spoken descriptions and blockId for the move and remove
        // calls.
        DesktopDocumentBlockControls(kind, block.blockId, attended, actions)
    }
}

/**
 * Single field for heading, paragraph and list blocks, styled by kind. Only a Heading is
 * singleLine, so it cannot take line breaks while the other three can.
 */
@Composable
private fun DesktopDocumentTextBlockField(
    block: DocumentBlockModel,
    kind: DocumentBlockKind,
    saveEnabled: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    // The field always shows block.editText(), so every edit has to come back through
    // onEditBlock to appear. Enter with the primary modifier calls onSave when
    // saveEnabled is true.
    BasicTextField(
        value = block.editText(),
        onValueChange = { actions.onEditBlock(block.blockId, it) },
        modifier = modifier.desktopFormKeys(
            DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
            saveEnabled,
            actions.onSave,
            onDismiss = actions.onClose,
        ),
        textStyle = documentBlockTextStyle(kind),
        singleLine = kind == DocumentBlockKind.Heading,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}

/**
 * Code block: a one-line language field above a multi-line body. A null language shows as an empty
 * field with a placeholder, and typing sends the new value through onEditCodeLanguage. Body edits
 * go through onEditBlock, the same call the text blocks use.
 */
@Composable
private fun DesktopDocumentCodeBlockEditor(
    block: DocumentBlockModel.Code,
    saveEnabled: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
    ) {
        // Merged once and shared by the language field and its placeholder, so both render in the
        // same size and colour.
        val languageStyle = VxbeDesktopType.interfaceMeta.merge(
            TextStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)
        )
        // Language field: Enter moves focus on to the code body.
        BasicTextField(
            value = block.language.orEmpty(),
            onValueChange = { language ->
                actions.onEditCodeLanguage(block.blockId, language)
            },
            textStyle = languageStyle,
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth()
                .semantics {
                    contentDescription = EditableArtifactScreenCopy.CODE_LANGUAGE_FIELD
                }
                .desktopFormKeys(
                    DesktopFormEnterBehavior.MoveNext,
                    onDismiss = actions.onClose,
                ),
            decorationBox = { innerTextField ->
                codeBlockTextFieldDecorator(block, languageStyle, innerTextField)
            },
        )
        // Code body: Enter with the primary modifier saves when saving is enabled.
        BasicTextField(
            value = block.text,
            onValueChange = { text ->
                onCodeBlockEdited(actions, block, text)
            },
            textStyle = documentBlockTextStyle(DocumentBlockKind.Code),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth()
                .desktopFormKeys(
                    DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                    saveEnabled,
                    actions.onSave,
                    onDismiss = actions.onClose,
                ),
        )
    }
}

/**
 * Table editor. columnCount is taken from the first row only and is 0 for a table with no rows.
 * While attended, it shows one remove control per column above the rows when there are at least
 * two columns, and one per row when there are at least two rows. Add-row and add-column buttons
 * appear below. The last remaining row or column therefore never gets a remove control here.
 */
@Composable
private fun DesktopDocumentTableBlockEditor(
    block: DocumentBlockModel.Table,
    attended: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    val columnCount = block.rows.firstOrNull()?.size ?: 0
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    // animateContentSize eases the height change when controls appear or rows are added or
    // removed; snap() makes the change instant when animations are off.
    Column(
        modifier = modifier.animateContentSize(
            animationSpec = if (animationsEnabled) DesktopMotion.resistant() else snap(),
        ),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        // Example: a 3-row, 2-column table shows two column remove buttons, while a 1-column table
        // shows none.
        if (attended && columnCount > 1) {
            DesktopDocumentTableColumnControls(
                blockId = block.blockId,
                width = columnCount,
                actions = actions,
            )
        }

        // Rules are drawn only between rows, so n rows get n−1 hairlines and a single row gets
        // none.
        block.rows.forEachIndexed { rowIndex, row ->
            if (rowIndex > 0) {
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
                // Both click lambdas are remembered against actions and block and pass only the
                // blockId on.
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
        // There is one remove control per column index from 0 to width−1. Each loop pass captures
        // its own columnIndex, so each button removes its own column.
        for (columnIndex in 0 until width) {
            // weight(1f) here matches the weight(1f) on each cell in DesktopDocumentTableRow, and
            // both rows use the same tight spacing, so each button centres over its column.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                DesktopDocumentTableAxisRemove(
                    description = EditableArtifactScreenCopy.removeTableColumnDescription(columnIndex)
                ) {
                    actions.onRemoveTableColumn(blockId, columnIndex)
                }
            }
        }
        // Matches the closeTarget-wide remove box at the end of every table row; without it, the
        // column buttons would spread wider than the cells beneath them.
        Spacer(modifier = Modifier.width(DesktopPanel.closeTarget))
    }
}

/**
 * One table row: a single-line field per cell, then a fixed closeTarget box that holds the row's
 * remove control. Enter moves on to the next field. Each edit sends the block id with the row and
 * column indices to onEditTableCell.
 */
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
                    .desktopFormKeys(enterBehavior = DesktopFormEnterBehavior.MoveNext, onDismiss = actions.onClose),
                textStyle = VxbeDesktopType.interfaceBody.merge(
                    TextStyle(color = MaterialTheme.colorScheme.onBackground),
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
        // The box is always composed, even while its button is hidden, so cell widths stay the
        // same whether or not the block is attended.
        Box(modifier = Modifier.size(DesktopPanel.closeTarget), contentAlignment = Alignment.Center) {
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

/**
 * Small remove button used for both table rows and table columns; the icon inside carries the
 * spoken description.
 */
@Composable
private fun DesktopDocumentTableAxisRemove(
    description: String,
    onRemove: () -> Unit,
) {
    IconButton(
        onClick = onRemove,
        modifier = Modifier.size(DesktopPanel.closeTarget),
    ) {
        AxisRemoveIcon(description)
    }
}

/**
 * Hairline divider in the outline colour, placed between table rows.
 */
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
        // Heading, Paragraph, Code and Table have no marker. Their gutter stays empty but still
        // takes the full BLOCK_MARGIN width.
        if (marker != null) {
            Text(
                text = marker,
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = MARKER_ALPHA),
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
    // desktopQuietReveal shows or hides the row according to attended. Each button is also
    // disabled while not attended, so hidden controls do not react to clicks.
    Row(
        modifier =
            Modifier
                .desktopQuietReveal(attended, animations),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The up control passes −1 and the down control passes +1 as the step to onMoveBlock. Both
        // lambdas and the remove lambda are remembered per actions and blockId.
        DesktopDocumentBlockControl(
            icon = Icons.Rounded.KeyboardArrowUp,
            description = EditableArtifactScreenCopy.moveBlockUpDescription(kind),
            enabled = attended,
            onClick = remember(actions, blockId) { { actions.onMoveBlock(blockId, -1) } },
        )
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

@Composable
private fun DesktopDocumentBlockControl(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(DesktopPanel.closeTarget),
        enabled = enabled,
        content = { Icon(imageVector = icon, contentDescription = description) },
    )
}

/**
 * Add-block button that opens a menu of block kinds. The open flag lives here and is cleared
 * either by dismissing the menu or by picking an item.
 */
@Composable
private fun DesktopDocumentAddBlockControl(onAddBlock: (DocumentBlockKind) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        VxbeTextButton(
            onClick = { open.value = true },
            content = { Text("Add block") },
        )
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            content = {
                addBlockMenuItems(
                    onAddBlock = onAddBlock,
                    open = open,
                )
            },
        )
    }
}

/**
 * Delete row that asks for confirmation first. Crossfade switches between the single "Delete…"
 * button and the confirmation row as armed changes.
 */
@Composable
private fun DesktopDocumentDeleteRow(
    artifactId: String,
    onDelete: () -> Unit,
) {
    // Arming resets whenever a different artifact is shown.
    val armed = remember(artifactId) { mutableStateOf(false) }
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    Crossfade(
        targetState = armed.value,
        animationSpec = if (animationsEnabled) DesktopMotion.calm() else snap(),
        label = "Document delete arming",
        content = { isArmed ->
            DesktopDocumentDeleteRowContent(
                armed = armed,
                onDelete = onDelete,
                isArmed = isArmed,
            )
        },
    )
}

/**
 * Card on surfaceVariant with a hairline border, holding the conflict text and its two choices.
 */
@Composable
private fun DesktopDocumentConflictNotice(actions: DesktopEditableArtifactPanelActions) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(
            width = VxbeDesktopSpacing.hairline,
            color = MaterialTheme.colorScheme.outlineVariant,
        ),
        content = { DesktopDocumentConflictNoticeContent(actions) },
    )
}

/**
 * Note text for phases other than Loaded. ServerRejected, Limited and UnexpectedFailure show their
 * own message, Offline gets a fixed offline line, and every other state falls back to the generic
 * can't-open line. The panel calls this only for phases other than Loaded and Loading, so in
 * practice Idle, Empty and NeedsSignIn get the generic line.
 */
private fun documentPanelFailureLine(state: ScreenState<EditableArtifactEditorState>): String = when (state) {
    is ScreenState.ServerRejected -> state.message
    is ScreenState.Limited -> state.message
    is ScreenState.UnexpectedFailure -> state.message
    ScreenState.Offline -> "You're offline, so this can't open right now."
    ScreenState.Idle,
    ScreenState.Loading,
    ScreenState.Empty,
    ScreenState.NeedsSignIn,
    is ScreenState.Loaded,
    -> "That document couldn't open. Try again in a moment."
}

/**
 * Status line under the title. Saving, Saved and Conflict each have their own line. Idle and
 * Failed fall back to who last edited the loaded document, with a shared-draft line when no author
 * is recorded. A failed save's message is shown separately by DesktopDocumentEditor, so here
 * Failed reads the same as Idle.
 */
private fun documentSaveStatusLine(editor: EditableArtifactEditorState): String =
    when (editor.save) {
        EditableArtifactSaveState.Saving -> "Saving…"
        is EditableArtifactSaveState.Saved -> "Saved"
        is EditableArtifactSaveState.Conflict -> "This document changed while you were editing"
        EditableArtifactSaveState.Idle, is EditableArtifactSaveState.Failed ->
            when (editor.loaded.lastEditedBy) {
                EditableArtifactAuthor.Buddy -> "Buddy saved this last"
                EditableArtifactAuthor.Person -> "You saved this last"
                null -> "Shared draft in this conversation"
            }
    }

/**
 * Heading uses headlineSmall and Code uses a small monospace style; every other kind uses the
 * conversation body style. All of them use onBackground ink.
 */
@Composable
private fun documentBlockTextStyle(kind: DocumentBlockKind): TextStyle {
    val ink = MaterialTheme.colorScheme.onBackground
    return when (kind) {
        DocumentBlockKind.Heading -> MaterialTheme.typography.headlineSmall.merge(TextStyle(color = ink))
        DocumentBlockKind.Paragraph ->
            VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
        DocumentBlockKind.Bullets -> VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
        DocumentBlockKind.Numbered -> VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
        DocumentBlockKind.Code ->
            MaterialTheme.typography.bodySmall.merge(
                TextStyle(color = ink, fontFamily = FontFamily.Monospace),
            )
        DocumentBlockKind.Table -> VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
    }
}

/**
 * Gutter text for the two list kinds; every other kind returns null and gets no marker.
 */
private fun documentBlockMarker(kind: DocumentBlockKind): String? =
    when (kind) {
        DocumentBlockKind.Heading, DocumentBlockKind.Paragraph, DocumentBlockKind.Code, DocumentBlockKind.Table -> null
        DocumentBlockKind.Bullets -> "•"
        DocumentBlockKind.Numbered -> "1."
    }

/**
 * Menu label for each kind, shown through addBlockLabel in the add-block menu.
 */
private fun documentAddBlockLabel(kind: DocumentBlockKind): String =
    when (kind) {
        DocumentBlockKind.Heading -> "Add heading"
        DocumentBlockKind.Paragraph -> "Add paragraph"
        DocumentBlockKind.Bullets -> "Add bullet list"
        DocumentBlockKind.Numbered -> "Add numbered list"
        DocumentBlockKind.Code -> "Add code block"
        DocumentBlockKind.Table -> "Add table"
    }

/** Sets a document card's spoken description from its id and title. */
private fun SemanticsPropertyReceiver.documentCardDescription(document: EditableArtifactSummaryModel) {
    contentDescription = EditableArtifactScreenCopy.cardDescription(document.artifactId, document.title)
}

/**
 * Width of each mark line. drawMarkLines also uses it to inset the first and last lines from the
 * canvas edges.
 */
private val MARK_STROKE = 1.5.dp

// Width of each mark line as a fraction of the canvas width, top to bottom.
private val MARK_LINE_FRACTIONS = listOf(1f, 0.78f, 0.9f, 0.58f)

/** Document card head: the [DesktopDocumentMark] next to the card title on one ellipsized line. */
@Composable
private fun DesktopDocumentCardHeader(document: EditableArtifactSummaryModel) {
    Row(
        modifier =
            Modifier.padding(
                horizontal = VxbeDesktopSpacing.controlInset,
                vertical = VxbeDesktopSpacing.tight,
            ),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DesktopDocumentMark()
        Text(
            text = EditableArtifactScreenCopy.cardTitle(document.artifactId, document.title),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Paints the mark's line stack, evenly spaced over the canvas height. */
private fun DrawScope.drawMarkLines(ink: Color) {
    val stroke = MARK_STROKE.toPx()
    // Worked example at density 1 on the 13×11 canvas: the stroke is 1.5 px, the usable height is
    // 9.5, and the gap is 9.5 / 3 ≈ 3.17. The lines therefore sit at y 0.75, 3.92, 7.08 and 10.25,
    // with lengths 13, 10.14, 11.7 and 7.54 px. The coercions keep the gap non-negative on a
    // canvas shorter than the stroke and keep the divisor at least 1.
    val usableHeight = (size.height - stroke).coerceAtLeast(0f)
    val gap = usableHeight / (MARK_LINE_FRACTIONS.size - 1).coerceAtLeast(1)
    MARK_LINE_FRACTIONS.forEachIndexed { index, fraction ->
        val y = stroke / 2f + gap * index
        drawLine(
            color = ink,
            start = Offset(0f, y),
            end = Offset(size.width * fraction, y),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/** The panel's transition between phases. */
private fun DesktopEditableArtifactPanelTransition(
    animationsEnabled: Boolean,
    transitionScope: AnimatedContentTransitionScope<*>,
): ContentTransform = desktopPanelPhaseFade(animationsEnabled = animationsEnabled)

/** Content class as the fade key, so same-phase emissions settle instead of re-fading. */
private fun DesktopEditableArtifactPanelKey(phase: ScreenState<EditableArtifactEditorState>): Any = phase::class

/** One panel frame per phase: the editor, a loading frame, or an in-frame note for every other state. */
@Composable
private fun DesktopEditableArtifactPanelContent(
    actions: DesktopEditableArtifactPanelActions,
    animatedContentScope: AnimatedContentScope,
    panelState: ScreenState<EditableArtifactEditorState>,
) {
    when (panelState) {
        is ScreenState.Loaded ->
            DesktopDocumentEditor(
                editor = panelState.content,
                actions = actions,
            )
        // Loading shows the opening label and a page-shaped placeholder inside the same frame the
        // editor uses.
        ScreenState.Loading ->
            DesktopDocumentPanelFrame(actions) {
                // A structural stand-in, not a bare spinner.
                Text(
                    text = EditableArtifactScreenCopy.EDITOR_OPENING,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                DesktopPanelPagePlaceholder()
            }
        // Every remaining phase shares one frame holding a single note, built with the same
        // actions as the editor's frame.
        ScreenState.Idle,
        ScreenState.Empty,
        ScreenState.Offline,
        ScreenState.NeedsSignIn,
        is ScreenState.ServerRejected,
        is ScreenState.Limited,
        is ScreenState.UnexpectedFailure,
        ->
            DesktopDocumentPanelFrame(actions) {
                DesktopPanelNote(documentPanelFailureLine(panelState))
            }
    }
}

/**
 * The loaded document: title, save line, blocks and their controls. Saving is offered while the
 * draft differs from the loaded document and no save or conflict is pending.
 */
@Composable
private fun DesktopDocumentEditor(
    editor: EditableArtifactEditorState,
    actions: DesktopEditableArtifactPanelActions,
) {
    // Worked cases: a dirty draft whose last save Failed gives true, so the save can be retried. A
    // dirty draft in Conflict gives false, so Save and the Enter shortcut are off while the
    // conflict notice shows. A draft that is not dirty gives false whatever the save state is.
    val canSave = editor.dirty &&
        editor.save != EditableArtifactSaveState.Saving &&
        editor.save !is EditableArtifactSaveState.Conflict
    DesktopDocumentPanelFrame(actions) {
        // The whole editor scrolls as one column, so every block is composed at once rather than
        // lazily.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        ) {
            // Title field: Enter moves focus to the next field, and edits go straight to
            // onEditTitle.
            BasicTextField(
                value = editor.title,
                onValueChange = actions.onEditTitle,
                modifier = Modifier.fillMaxWidth().desktopFormKeys(
                    DesktopFormEnterBehavior.MoveNext,
                    onDismiss = actions.onClose,
                ),
                textStyle = MaterialTheme.typography.titleLarge.merge(
                    TextStyle(color = MaterialTheme.colorScheme.onBackground),
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    Box {
                        // The placeholder is drawn under the field and only while the title is
                        // empty.
                        if (editor.title.isEmpty()) {
                            Text(
                                text = EditableArtifactScreenCopy.TITLE_PLACEHOLDER,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            Text(
                text = documentSaveStatusLine(editor),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VxbeDesktopType.interfaceMeta,
            )
            (editor.save as? EditableArtifactSaveState.Failed)?.let { failed ->
                DesktopPanelNote(failed.message, isError = true)
            }
            // A conflict shows both its status line above and this notice with its two choices.
            if (editor.save is EditableArtifactSaveState.Conflict) {
                DesktopDocumentConflictSlot(actions)
            }
            // key(blockId) keeps each block's remembered state, such as its focus flag, with the
            // block itself rather than with its position when blocks are moved or removed.
            editor.blocks.forEach { block ->
                key(block.blockId) {
                    DesktopDocumentBlockEditor(block = block, saveEnabled = canSave, actions = actions)
                }
            }
            // Add-block sits on the left, and the weighted Spacer pushes Save to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DesktopDocumentAddBlockControl(actions.onAddBlock)
                Spacer(Modifier.weight(1f))
                DesktopDocumentSaveButton(actions, canSave)
            }
            // The delete row's armed state is remembered per artifactId, so opening another
            // document starts it unarmed.
            DesktopDocumentDeleteRow(editor.artifactId, actions.onDelete)
        }
    }
}

/** Save action for the editor's wing panel; enabled only when [canSave]. */
@Composable
private fun RowScope.DesktopDocumentSaveButton(
    actions: DesktopEditableArtifactPanelActions,
    canSave: Boolean,
) {
    // Uses the same canSave as the per-block Enter shortcut, so the button and the keyboard always
    // agree.
    VxbeButton(
        onClick = actions.onSave,
        enabled = canSave,
    ) { Text(EditableArtifactScreenCopy.EDITOR_SAVE) }
}

/** Slot content showing the document conflict notice. */
@Composable
private fun DesktopDocumentConflictSlot(actions: DesktopEditableArtifactPanelActions) {
    DesktopDocumentConflictNotice(actions = actions)
}

// Shows a "Language" placeholder behind the field while the code block has no language.
@Composable
private fun codeBlockTextFieldDecorator(
    block: DocumentBlockModel.Code,
    languageStyle: TextStyle,
    innerTextField: @Composable () -> Unit,
) {
    // Placeholder and field are stacked at top-start, so the placeholder sits where typed text
    // begins. It disappears once the language is non-empty, and null counts as empty.
    Box(contentAlignment = Alignment.TopStart) {
        if (block.language.isNullOrEmpty()) {
            Text(
                text = "Language",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = languageStyle,
            )
        }
        innerTextField()
    }
}

/**
 * Body edits reuse onEditBlock with the block's id, the same path the text blocks take.
 */
private fun onCodeBlockEdited(
    actions: DesktopEditableArtifactPanelActions,
    block: DocumentBlockModel.Code,
    text: String,
) {
    actions.onEditBlock(block.blockId, text)
}

private fun applyCellDescription(
    cellDescription: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = cellDescription
}

private fun onTableCellEdited(
    actions: DesktopEditableArtifactPanelActions,
    block: DocumentBlockModel.Table,
    rowIndex: Int,
    columnIndex: Int,
    text: String,
) {
    actions.onEditTableCell(block.blockId, rowIndex, columnIndex, text)
}

/**
 * Close glyph at BLOCK_REMOVE_GLYPH size, used inside the table row and column remove buttons.
 */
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
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier.size(BLOCK_REMOVE_GLYPH),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Label of one add-block menu entry, in the interface action style.
 */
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

/**
 * One menu entry per DocumentBlockKind, in declaration order. Each click lambda is remembered per
 * callback and kind and shares the same open flag.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.addBlockMenuItems(
    onAddBlock: (DocumentBlockKind) -> Unit,
    open: androidx.compose.runtime.MutableState<Boolean>,
) {
    DocumentBlockKind.entries.forEach { kind ->
        DropdownMenuItem(
            text = { addBlockLabel(kind) },
            onClick = remember(onAddBlock, kind) { { onAddBlockSelected(onAddBlock, kind, open) } },
        )
    }
}

/**
 * Conflict body: a heading, an explanation, then two buttons that hand the choice to onAdoptLatest
 * or to onOverwriteLatest.
 */
@Composable
private fun DesktopDocumentConflictNoticeContent(actions: DesktopEditableArtifactPanelActions) {
        Column(
            modifier = Modifier.padding(VxbeDesktopSpacing.contentInset),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
        ) {
            Text("This document changed while you were editing", style = MaterialTheme.typography.titleSmall)
            DesktopPanelNote(
                text = "Buddy saved a newer version. Load it to see those changes, or save yours to replace it.",
            )
            Row(
                modifier = Modifier.padding(top = VxbeDesktopSpacing.micro),
                horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                verticalAlignment = Alignment.Top,
            ) {
                VxbeButton(
                    onClick = actions.onAdoptLatest,
                ) {
                    Text("Load Buddy's Version")
                }
                VxbeOutlinedButton(
                    onClick = actions.onOverwriteLatest,
                ) {
                    Text("Save Mine Over It")
                }
            }
        }
}

// Two-step delete: the first button arms the row, after which a confirmation note
// is shown next to the actual delete action and a button that disarms the row again.
@Composable
private fun DesktopDocumentDeleteRowContent(
    armed: MutableState<Boolean>,
    onDelete: () -> Unit,
    isArmed: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unarmed state: only the "Delete…" button is shown, and return@Row stops the rest of the
        // row from composing.
        if (!isArmed) {
            // The arm and disarm lambdas are remembered against the armed holder, so they stay the
            // same across recompositions.
            VxbeTextButton(onClick = remember(armed) { { armed.value = true } }) {
                Text("Delete…")
            }
            return@Row
        }
        // The note takes weight(1f), so the Delete and Cancel buttons keep their natural width at
        // the row's end.
        DesktopPanelNote(
            text = "Delete this document? Buddy won't be able to open it either.",
            modifier = Modifier.weight(1f),
            isError = true,
        )
        // Delete calls onDelete directly and leaves armed unchanged; only Cancel or a different
        // artifactId returns the row to its unarmed state.
        VxbeTextButton(onClick = onDelete) { Text("Delete") }
        VxbeTextButton(onClick = remember(armed) { { armed.value = false } }) {
            Text("Cancel")
        }
    }
}
