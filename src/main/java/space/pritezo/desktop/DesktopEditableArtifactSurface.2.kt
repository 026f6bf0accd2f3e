package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.snap
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.data.ScreenState

@Composable
internal fun DesktopDocumentCard(
    document: EditableArtifactSummaryModel,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source feeds hoverable and the lift, so the lift sees the hover events that
    // hoverable reports.
    val interactionSource = remember { MutableInteractionSource() }
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    Surface(
        onClick = remember(onOpen, document) { { onOpen(document.artifactId) } },
        modifier = modifier
            .width(CARD_WIDTH)
            .hoverable(interactionSource)
            .desktopHoverLift(interactionSource, animationsEnabled)
            .semantics { desktopDocumentCardSemantics(document) },
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(VxbeDesktopSpacing.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        desktopDocumentCardContent(document)
    }
}

@Composable
private fun DesktopDocumentUploadCard(
    onUpload: () -> Unit,
    modifier: Modifier = Modifier,
) {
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

@Composable
private fun DesktopDocumentMark(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
    Canvas(
        modifier = modifier.size(width = MARK_WIDTH, height = MARK_HEIGHT),
        onDraw = remember(ink) { { desktopDocumentMarkDraw(ink) } },
    )
}

@Composable
fun DesktopEditableArtifactPanel(
    state: ScreenState<EditableArtifactEditorState>,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        contentKey = remember { { phase: ScreenState<EditableArtifactEditorState> -> desktopEditableArtifactPanelKey(phase) } },
        label = "Document panel phase",
        transitionSpec = remember(animationsEnabled) {
            { desktopPanelPhaseFade(animationsEnabled) }
        },
    ) { panelState ->
        desktopEditableArtifactPanelContent(actions, panelState)
    }
}

private fun desktopPanelPhaseFade(animationsEnabled: Boolean): ContentTransform =
    if (animationsEnabled) {
        fadeIn(DesktopMotion.calm(), initialAlpha = 0f) togetherWith
            fadeOut(DesktopMotion.calm(), targetAlpha = 0f)
    } else {
        // With animations off, snap() keeps the same transition shape but swaps phases at once.
        fadeIn(snap(), initialAlpha = 0f) togetherWith fadeOut(snap(), targetAlpha = 0f)
    }
