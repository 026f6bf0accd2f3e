package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.EditableArtifactSummaryModel

private const val UPLOAD_CARD_KEY = "document-upload"

private const val TITLE_ITEM_KEY = "document-title"

private val CARD_WIDTH = 196.dp

private val MARK_WIDTH = 13.dp
private val MARK_HEIGHT = 11.dp
private val MARK_STROKE = 1.5.dp
internal val MARK_GLYPH = 14.dp

private val BLOCK_MARGIN = 18.dp
private val BLOCK_REMOVE_GLYPH = 13.dp

private val MARK_LINE_FRACTIONS = listOf(1f, 0.62f, 0.86f)

private const val MARK_ALPHA = 0.8f
private const val MARKER_ALPHA = 0.7f

@Composable
fun DesktopEditableArtifactCardStrip(
  documents: List<EditableArtifactSummaryModel>,
  onOpen: (String) -> Unit,
  onUpload: (() -> Unit)?,
  uploadNotice: String?,
  modifier: Modifier = Modifier,
) {
  // Read once so the cards and the notice fold follow the same setting.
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
      // Both fixed items appear only when uploading is offered, and their constant keys keep them
      // stable ahead of the documents.
      if (onUpload != null) {
        item(key = UPLOAD_CARD_KEY) { DesktopDocumentUploadCard(onClick = onUpload) }
        item(key = TITLE_ITEM_KEY) { DocumentsTheadSpacer() }
      }
      if (documents.isNotEmpty()) {
        // Keys share one space with the upload and title keys, so document ids must be unique and
        // never equal "document-upload" or "document-title"; a LazyRow rejects duplicate keys.
        itemsIndexed(items = documents, key = { _, document -> document.documentId }) { index, document ->
          DesktopDocumentCard(
            document = document,
            onClick = { onOpen(document.documentId) },
            staggerIndex = index,
            animationsEnabled = animationsEnabled,
          )
        }
      }
    }
    // Keeps the last shown notice so its text stays in place while the notice folds away.
    var lastUploadNotice by remember { mutableStateOf("") }
    // Null is never copied in, so the old text survives while the notice folds away.
    if (uploadNotice != null && uploadNotice != lastUploadNotice) lastUploadNotice = uploadNotice
    DesktopUnfold(visible = uploadNotice != null, animationsEnabled = animationsEnabled) {
      Text(
        text = lastUploadNotice,
        color = VxbeDesktopColors.SehaMint,
        style = VxbeDesktopTypography.bodyXs,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}
