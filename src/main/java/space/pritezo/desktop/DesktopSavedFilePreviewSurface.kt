/*
 * Shows a desktop side panel that previews one saved file: a header with the file name and a
 * kind/size line, a body, an optional status note and a row of save/open buttons. A single
 * DesktopSavedFilePreviewState flows from the panel into the body and the action row, and the
 * panel hands its callbacks through unchanged. The body shows a loading state first, then an error
 * with a retry button, and otherwise renders by content type: plain text, markdown, a raster image
 * or a PDF. PDF pages are rendered one per lazy list row on a background dispatcher, so pages are
 * drawn only as they scroll into view.
 */
package space.pritezo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import space.pritezo.app.ui.result.SavedFilePreviewCopy

@Composable
internal fun DesktopSavedFilePreviewPanel(
    state: DesktopSavedFilePreviewState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onSaveToDevice: () -> Unit,
    onOpenExternally: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DesktopWingPanel(
        eyebrow = "Saved file",
        detail = SavedFilePreviewCopy.detailLine(state.item.kindLabel, state.item.sizeLabel),
        close = DesktopPanelClose("Close preview", onClose),
        contentSpacing = VxbeDesktopSpacing.controlInset,
        title = {
            DesktopPanelTitle(
                text = state.displayName,
                maxLines = SAVED_FILE_TITLE_LINES,
            )
        },
        modifier = modifier,
    ) {
        // The body takes all leftover height, which keeps the note and the action row pinned below
        // it however long the content is.
        DesktopSavedFilePreviewBody(
            state = state,
            onRetry = onRetry,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
        // Only this exact message gets error styling; any other status text shows as a plain note.
        state.statusMessage?.let {
            DesktopPanelNote(
                text = it,
                isError = it == "That file couldn't be saved. Try again.",
            )
        }
        DesktopSavedFilePreviewActions(
            state = state,
            onSaveToDevice = onSaveToDevice,
            onOpenExternally = onOpenExternally,
        )
    }
}

@Composable
private fun DesktopSavedFilePreviewBody(
    state: DesktopSavedFilePreviewState,
    onRetry: () -> Unit,
    modifier: Modifier,
) {
    Box(modifier = modifier) {
        // Order matters: loading is checked before error, so a state that is loading and also
        // carries an error shows the loading view.
        when {
            state.loading -> {
                Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset)) {
                    DesktopPanelNote("Getting this file\u2026")
                    DesktopPanelPagePlaceholder()
                }
            }

            state.error != null -> Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight)) {
                DesktopPanelNote(text = state.error, isError = true)
                // Retry is only offered here, because the action row below hides itself whenever
                // there is an error.
                VxbeTextButton(onClick = onRetry) {
                    Text("Try again")
                }
            }

            else -> DesktopSavedFilePreviewContentBody(state)
        }
    }
}

@Composable
private fun DesktopSavedFilePreviewContentBody(state: DesktopSavedFilePreviewState) {
    when (val content = state.content) {
        is DesktopSavedFilePreviewContent.PlainText -> DesktopPlainTextSavedFile(content.text)
        is DesktopSavedFilePreviewContent.Markdown -> DesktopMarkdownSavedFile(content)
        is DesktopSavedFilePreviewContent.RasterImage -> DesktopRasterSavedFile(
            image = content.image,
            displayName = state.displayName,
        )

        is DesktopSavedFilePreviewContent.PdfDocument -> DesktopPdfSavedFile(content)
        // A null content and an explicit Unavailable both land here, and the wording offers
        // opening only when the state says the file can be opened externally.
        DesktopSavedFilePreviewContent.Unavailable, null -> DesktopPanelNote(
            text = if (state.canOpenExternally) {
                "This file can't be shown here yet, but you can still save or open it."
            } else {
                "This file can't be shown here yet, but you can still save it."
            },
        )
    }
}

@Composable
private fun DesktopMarkdownSavedFile(content: DesktopSavedFilePreviewContent.Markdown) {
    // Markdown is wrapped in a vertical scroll so long documents stay inside the panel's fixed
    // height.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        SelectionContainer {
            // Both the raw text and the parsed form already held in the content are passed in.
            DesktopBuddyMarkdown(
                content = content.text,
                preparedState = content.parsed,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun DesktopPlainTextSavedFile(text: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        SelectionContainer {
            // Monospace keeps column alignment in plain-text files such as logs or tables.
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun DesktopPdfSavedFile(content: DesktopSavedFilePreviewContent.PdfDocument) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
        // Rows are keyed by page index, so with a pageCount of 3 the keys are 0, 1 and 2, and each
        // row's render state stays with its page as the list scrolls.
        items(
            count = content.pageCount,
            key = { pageIndex -> pageIndex },
        ) { pageIndex ->
            DesktopPdfSavedFilePage(content = content, pageIndex = pageIndex)
        }
    }
}

@Composable
private fun DesktopPdfSavedFilePage(
    content: DesktopSavedFilePreviewContent.PdfDocument,
    pageIndex: Int,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // The value starts as null and the render runs again whenever the content object or page index
    // changes; renderPage runs on the given dispatcher, which defaults to IO.
    val pageBitmap by produceState<ImageBitmap?>(initialValue = null, content, pageIndex) {
        value = withContext(ioDispatcher) {
            content.renderPage(pageIndex)
        }
    }
    val bitmap = pageBitmap
    if (bitmap == null) {
        // While a page bitmap is still null, that row shows the same loading text as the whole
        // panel.
        DesktopPanelNote("Getting this file\u2026")
    } else {
        Image(
            bitmap = bitmap,
            contentDescription = SavedFilePreviewCopy.pageContentDescription(
                page = pageIndex + 1,
                totalPages = content.pageCount,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
            contentScale = ContentScale.FillWidth,
        )
    }
}

@Composable
private fun DesktopRasterSavedFile(
    image: ImageBitmap,
    displayName: String,
) {
    // The image is scaled to the panel width and scrolls vertically, so a tall image keeps its
    // aspect ratio instead of being squeezed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Image(
            bitmap = image,
            contentDescription = displayName,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}

@Composable
private fun DesktopSavedFilePreviewActions(
    state: DesktopSavedFilePreviewState,
    onSaveToDevice: () -> Unit,
    onOpenExternally: () -> Unit,
) {
    // Buttons appear only once loading has finished without an error.
    if (!state.loading && state.error == null) {
        DesktopPanelRule()
        Row(
            horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            VxbeOutlinedButton(
                onClick = onSaveToDevice,
                modifier = Modifier.weight(1f),
            ) {
                Text("Save to device")
            }
            if (state.canOpenExternally) {
                VxbeOutlinedButton(
                    onClick = onOpenExternally,
                ) {
                    Text("Open externally")
                }
            }
        }
    }
}

/**
 * The file name in the title wraps to at most two lines.
 */
private const val SAVED_FILE_TITLE_LINES = 2
