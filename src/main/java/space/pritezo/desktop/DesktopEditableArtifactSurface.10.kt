package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.EditableArtifactAuthor
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.EditableArtifactSaveState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.ui.editableartifacts.EditableArtifactScreenCopy

private fun documentSaveStatusLine(editor: EditableArtifactEditorState): String =
    when (editor.save) {
        EditableArtifactSaveState.Saving -> "Saving…"
        is EditableArtifactSaveState.Saved -> "Saved"
        is EditableArtifactSaveState.Conflict -> "This document changed while you were editing"
        // A failed save shows the same author line as an idle one, so this line carries no failure
        // text.
        EditableArtifactSaveState.Idle, is EditableArtifactSaveState.Failed ->
            when (editor.loaded.lastEditedBy) {
                EditableArtifactAuthor.Buddy -> "Buddy saved this last"
                EditableArtifactAuthor.User -> "You saved this last"
                null -> "Shared draft in this conversation"
            }
    }

@Composable
private fun documentBlockTextStyle(kind: DocumentBlockKind): TextStyle {
    val ink = MaterialTheme.colorScheme.onBackground
    // The when is exhaustive over DocumentBlockKind, so a new kind needs its own style here, in
    // the marker and in the add label.
    return when (kind) {
        DocumentBlockKind.Heading -> MaterialTheme.typography.headlineSmall.merge(TextStyle(color = ink))
        DocumentBlockKind.Paragraph ->
            VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
        DocumentBlockKind.Bullets -> VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
        DocumentBlockKind.Numbered -> VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
        // Code is the only kind set in a monospace family, at the smaller body size.
        DocumentBlockKind.Code ->
            MaterialTheme.typography.bodySmall.merge(
                TextStyle(color = ink, fontFamily = FontFamily.Monospace),
            )
        DocumentBlockKind.Table -> VxbeDesktopType.conversationBody.merge(TextStyle(color = ink))
    }
}

/**
 * Null means the block kind is drawn with no leading marker.
 */
private fun documentBlockMarker(kind: DocumentBlockKind): String? =
    when (kind) {
        DocumentBlockKind.Heading, DocumentBlockKind.Paragraph, DocumentBlockKind.Code, DocumentBlockKind.Table -> null
        DocumentBlockKind.Bullets -> "•"
        // Every numbered block gets the same marker; no count is kept here.
        DocumentBlockKind.Numbered -> "1."
    }

private fun documentAddBlockLabel(kind: DocumentBlockKind): String =
    when (kind) {
        DocumentBlockKind.Heading -> "Add heading"
        DocumentBlockKind.Paragraph -> "Add paragraph"
        DocumentBlockKind.Bullets -> "Add bullet list"
        DocumentBlockKind.Numbered -> "Add numbered list"
        DocumentBlockKind.Code -> "Add code block"
        DocumentBlockKind.Table -> "Add table"
    }

@Composable
private fun DesktopEditableArtifactCardStrip(
    documents: List<EditableArtifactSummaryModel>,
    onOpen: (EditableArtifactSummaryModel) -> Unit,
    onUpload: (() -> Unit)? = null,
    uploadNotice: String? = null,
    modifier: Modifier = Modifier,
) {
    // Keeps the latest upload notice shown under the strip.
    var lastUploadNotice by remember { mutableStateOf(uploadNotice) }
    // The note is copied into local state after each change of uploadNotice, so it shows one frame
    // later, and it hides again once the caller passes null.
    LaunchedEffect(uploadNotice) { lastUploadNotice = uploadNotice }
    val animationsEnabled = LocalDesktopMotionProfile.current.animationsEnabled
    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(end = VxbeDesktopShape.space16),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopShape.space8),
    ) {
        // Keying by artifactId keeps each card's state with its document across reorders; a
        // duplicate id in one list makes the lazy row throw.
        items(documents, key = { it.artifactId }) { document ->
            DesktopDocumentCard(
                document = document,
                onOpen = onOpen,
                modifier = desktopItemSettle(animationsEnabled),
            )
        }
        if (onUpload != null) {
            // This fixed key must not equal any artifactId key, because keys in one lazy list must
            // be unique.
            item(key = "document-upload") {
                DesktopDocumentUploadCard(
                    onUpload = onUpload,
                    modifier = desktopItemSettle(animationsEnabled),
                )
            }
        }
    }
    lastUploadNotice?.let { notice ->
        DesktopPanelNote(notice, Modifier, true)
    }
}

/** Sets a document card's spoken description from its id and title. */
private fun SemanticsPropertyReceiver.documentCardDescription(document: EditableArtifactSummaryModel) {
    contentDescription = EditableArtifactScreenCopy.cardDescription(document.artifactId, document.title)
}
