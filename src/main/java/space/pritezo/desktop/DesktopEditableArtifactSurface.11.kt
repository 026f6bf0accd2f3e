package space.pritezo.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

/**
 * This is both the line thickness and the vertical inset reserved in drawMarkLines.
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
        // A single ellipsized line keeps the header height fixed for long titles.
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
    // One stroke width is reserved so the top and bottom lines keep their full thickness inside
    // the canvas. A canvas shorter than the stroke clamps to 0, which stacks every line at the
    // same y.
    val usableHeight = (size.height - stroke).coerceAtLeast(0f)
    // The divisor is clamped to at least 1, so a single-entry fraction list draws one line instead
    // of dividing by zero. With four fractions there are three gaps. For example, a 20px height
    // and a 3px stroke give 17px usable, so each gap is about 5.67px.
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
        // The loading frame still receives actions, so panel controls stay in place while content
        // loads.
        ScreenState.Loading ->
            DesktopDocumentPanelFrame(actions) {
                // A structural stand-in, not a bare spinner.
                Text(
                    text = EditableArtifactScreenCopy.LOADING,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                SkeletonBlock(lines = 4)
            }
        // Every non-content state shares one note frame. Only its text differs per state.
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

/** Save action for the editor's wing panel; enabled only when [canSave]. */
@Composable
private fun RowScope.DesktopDocumentSaveButton(
    actions: DesktopEditableArtifactPanelActions,
    canSave: Boolean,
) {
    VxbeButton(
        onClick = actions.onSave,
        enabled = canSave,
        label = { Text(EditableArtifactScreenCopy.SAVE) },
    )
}

/** Slot content showing the document conflict notice. */
@Composable
private fun DesktopDocumentConflictSlot(actions: DesktopEditableArtifactPanelActions) {
    DesktopDocumentConflictNotice(actions = actions)
}
