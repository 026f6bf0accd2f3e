package space.pritezo.desktop

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.ScreenState

@Composable
private fun DesktopDocumentBlockControl(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Every block control uses the same fixed closeTarget size, so icons line up and keep one hit
    // area whether enabled or not.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(DesktopPanel.closeTarget),
        enabled = enabled,
        content = { Icon(imageVector = icon, contentDescription = description) },
    )
}

@Composable
private fun DesktopDocumentAddBlockControl(onAddBlock: (DocumentBlockKind) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        VxbeTextButton(
            onClick = { open = true },
            content = { Text("Add block") },
        )
        // The menu closes both on an outside dismiss and through onClose, which the menu items
        // receive so that picking a block also closes it.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            content = {
                DesktopDocumentAddBlockMenuItems(
                    onAddBlock = onAddBlock,
                    onClose = { open = false },
                )
            },
        )
    }
}

@Composable
private fun DesktopDocumentDeleteRow(
    artifactId: String,
    onDelete: () -> Unit,
) {
    // Arming resets whenever a different artifact is shown.
    var armed by remember(artifactId) { mutableStateOf(false) }
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    // With animations off, snap() swaps the armed and unarmed rows at once instead of fading
    // between them.
    Crossfade(
        targetState = armed,
        animationSpec = if (animationsEnabled) DesktopMotion.calm() else snap(),
        label = "Document delete arming",
        content = { isArmed ->
            DesktopDocumentDeleteRowContent(
                isArmed = isArmed,
                onArmedChange = { armed = it },
                onDelete = onDelete,
            )
        },
    )
}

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
 * The when has no else branch, so a new ScreenState case will not compile until it is listed here.
 * States that carry a message show it unchanged; Loaded and the other states without a message
 * fall back to generic text.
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
