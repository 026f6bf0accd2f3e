/*
 * Wraps any document view in the wing panel under the editor's label. Its close control carries
 * the editor's close copy and calls the panel actions' onClose.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

/** The wing panel shell every document state is drawn in, closed through [actions]. */
@Composable
internal fun DesktopDocumentPanelFrame(
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    DesktopWingPanel(
        eyebrow = EditableArtifactScreenCopy.PANEL_LABEL,
        modifier = modifier,
        close = DesktopPanelClose(EditableArtifactScreenCopy.EDITOR_CLOSE, actions.onClose),
        content = content,
    )
}
