/*
 * Builds desktop previews for saved files: it picks a preview kind from the MIME type and file
 * extension, loads bytes through suspend loaders passed in by the caller, and decodes them on an
 * IO dispatcher into markdown, plain text, PDF or raster image content inside a
 * DesktopSavedFilePreviewState. The saved-item and account-file entry points both end in
 * renderDesktopFilePreview. The display-image path decodes its bytes directly and falls back to
 * the account-file path on NotFound. PDF content keeps an open document, which must later be
 * released through closePdfPreview. The file also makes file names usable for the native save
 * dialog.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Component
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import com.mikepenz.markdown.model.State
import com.mikepenz.markdown.model.parseMarkdownFlow
import kotlinx.coroutines.flow.first
import org.jetbrains.skia.Image
import space.pritezo.app.api.AccountFileContent
import space.pritezo.app.api.AccountFilePreviewTooLarge
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.SavedFileAccessDto
import space.pritezo.app.ui.model.previewItem
import space.pritezo.app.ui.model.SavedItem

/**
 * The order of checks matters: markdown comes first so that "text/markdown" is not caught by the
 * "text/" prefix. Either the MIME type or the extension can select a kind. MIME parameters after
 * ';' are dropped and case is folded, so "Text/Plain; charset=utf-8" becomes "text/plain".
 */
internal fun desktopSavedFilePreviewKind(fileName: String, mimeType: String?): DesktopSavedFilePreviewKind {
    val normalizedMime = mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
    // The extension is the lowercased text after the last dot, so "report.PDF" gives "pdf". A name
    // without a dot gives "", which is in none of the extension sets.
    val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when {
        normalizedMime == "text/markdown" || extension in DESKTOP_MARKDOWN_FILE_EXTENSIONS ->
            DesktopSavedFilePreviewKind.Markdown

        normalizedMime?.startsWith("text/") == true ||
            normalizedMime == "application/json" ||
            normalizedMime == "application/xml" ||
            extension in DESKTOP_PLAIN_TEXT_FILE_EXTENSIONS -> DesktopSavedFilePreviewKind.PlainText

        // For example, mimeType "application/octet-stream" with the name "a.pdf" still resolves to
        // Pdf through the extension.
        normalizedMime == "application/pdf" || extension == "pdf" -> DesktopSavedFilePreviewKind.Pdf

        normalizedMime?.startsWith("image/") == true || extension in DESKTOP_IMAGE_FILE_EXTENSIONS ->
            DesktopSavedFilePreviewKind.Image

        else -> DesktopSavedFilePreviewKind.Unsupported
    }
}

internal suspend fun loadDesktopSavedFilePreviewState(
    item: SavedItem,
    loadAccess: suspend () -> SavedFileAccessDto,
    loadContent: suspend () -> ByteArray,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    pdfDocumentLoader: (ByteArray) -> PDDocument = Loader::loadPDF,
): DesktopSavedFilePreviewState {
    // Access metadata is fetched before the content. A missing MIME type becomes an empty string,
    // so classification then depends only on the extension.
    val access = loadAccess()
    val fallbackName = access.title ?: item.name
    return renderDesktopFilePreview(
        item = item,
        file = AccountFileContent(
            title = fallbackName,
            mimeType = access.mimeType.orEmpty(),
            bytes = loadContent(),
        ),
        downloadUrl = access.downloadUrl,
        ioDispatcher = ioDispatcher,
        pdfDocumentLoader = pdfDocumentLoader,
    )
}

internal suspend fun loadDesktopAccountFilePreviewState(
    item: SavedItem,
    loadContent: suspend (String) -> AccountFileContent,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
): DesktopSavedFilePreviewState {
    // Throws IllegalArgumentException when the item has no account file reference, so only
    // account-file items may be passed here.
    val reference = requireNotNull(item.accountFileReference)
    val content = try {
        loadContent(reference)
    } catch (error: AccountFilePreviewTooLarge) {
        return DesktopSavedFilePreviewState(
            item = previewItem(error.metadata, item),
            loading = false,
            content = DesktopSavedFilePreviewContent.Unavailable,
            resolvedTitle = error.metadata.title,
        )
    }
    return renderDesktopFilePreview(
        item = previewItem(content, item),
        file = content,
        downloadUrl = null,
        ioDispatcher = ioDispatcher,
        pdfDocumentLoader = Loader::loadPDF,
    )
}

internal suspend fun loadDesktopAccountFileDisplayPreviewState(
    item: SavedItem,
    loadDisplay: suspend (String) -> ByteArray,
    loadContent: suspend (String) -> AccountFileContent,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
): DesktopSavedFilePreviewState {
    val reference = requireNotNull(item.accountFileReference)
    val displayBytes = try {
        loadDisplay(reference)
    } catch (error: ApiError.NotFound) {
        return loadDesktopAccountFilePreviewState(
            item = item,
            loadContent = loadContent,
            ioDispatcher = ioDispatcher,
        )
    }
    // A decode failure becomes Unavailable. This state carries no contentBytes or downloadUrl, and
    // its title is the item name.
    val preview = withContext(ioDispatcher) { desktopDecodeImagePreview(displayBytes) }
    return DesktopSavedFilePreviewState(
        item = item,
        loading = false,
        content = preview,
        resolvedTitle = item.name,
    )
}

private suspend fun renderDesktopFilePreview(
    item: SavedItem,
    file: AccountFileContent,
    downloadUrl: String?,
    ioDispatcher: CoroutineDispatcher,
    pdfDocumentLoader: (ByteArray) -> PDDocument,
): DesktopSavedFilePreviewState {
    val bytes = file.bytes
    // Declared outside withContext so that the catch block can reach a value that was already
    // assigned, for example when withContext throws on cancellation after its block has finished.
    var preview: DesktopSavedFilePreviewContent? = null
    try {
        withContext(ioDispatcher) {
            preview = when (desktopSavedFilePreviewKind(file.title, file.mimeType)) {
                DesktopSavedFilePreviewKind.Markdown -> {
                    // decodeToString reads the bytes as UTF-8 and replaces malformed sequences
                    // rather than throwing.
                    val text = bytes.decodeToString()
                    DesktopSavedFilePreviewContent.Markdown(
                        text = text,
                        parsed = prepareDesktopMarkdown(text),
                    )
                }

                DesktopSavedFilePreviewKind.PlainText -> DesktopSavedFilePreviewContent.PlainText(bytes.decodeToString())
                DesktopSavedFilePreviewKind.Pdf -> desktopReadPdfPreview(bytes, pdfDocumentLoader)
                DesktopSavedFilePreviewKind.Image -> desktopDecodeImagePreview(bytes)
                DesktopSavedFilePreviewKind.Unsupported -> DesktopSavedFilePreviewContent.Unavailable
            }
        }
    } catch (throwable: Throwable) {
        // Release an already opened PDF before propagating the failure.
        preview?.let(::closePdfPreview)
        // Rethrowing keeps cancellation and decode failures visible to the caller once the PDF has
        // been released.
        throw throwable
    }
    return DesktopSavedFilePreviewState(
        item = item,
        loading = false,
        content = preview,
        contentBytes = bytes,
        downloadUrl = downloadUrl,
        resolvedTitle = file.title,
    )
}

/** Parses a markdown file once, off the UI thread, so its preview shows without parsing again. */
private suspend fun prepareDesktopMarkdown(text: String): State =
    parseMarkdownFlow(text).first { it !is State.Loading }

/**
 * Loader failures on corrupt bytes become Unavailable. On success, ownership of the open document
 * passes to the PdfDocument content, which closePdfPreview later closes.
 */
internal fun desktopReadPdfPreview(
    bytes: ByteArray,
    documentLoader: (ByteArray) -> PDDocument = Loader::loadPDF,
): DesktopSavedFilePreviewContent {
    val document = runCatching { DesktopPdfPreviewDocument(documentLoader(bytes)) }.getOrNull()
        ?: return DesktopSavedFilePreviewContent.Unavailable
    return try {
        // A document with zero pages, or one whose page count throws, is closed here so that it is
        // not left open without an owner.
        if (document.pageCount > 0) {
            DesktopSavedFilePreviewContent.PdfDocument(document)
        } else {
            document.close()
            DesktopSavedFilePreviewContent.Unavailable
        }
    } catch (_: Exception) {
        document.close()
        DesktopSavedFilePreviewContent.Unavailable
    }
}

/**
 * Closes only PDF content. Every other kind is a no-op, so calling this on any state is harmless.
 */
internal fun closePdfPreview(state: DesktopSavedFilePreviewState) {
    (state.content as? DesktopSavedFilePreviewContent.PdfDocument)?.close()
}

/**
 * Private overload used by the catch block in renderDesktopFilePreview, which has only the content
 * and not a full state.
 */
private fun closePdfPreview(content: DesktopSavedFilePreviewContent) {
    (content as? DesktopSavedFilePreviewContent.PdfDocument)?.close()
}

internal fun desktopRenderPdfPreviewPage(document: PDDocument, pageIndex: Int): ImageBitmap {
    // Scales each page to about 960 px wide: a 612 pt wide page gives a scale of 960 / 612 ≈ 1.57.
    // A zero or negative width uses 1.5 instead.
    val pageWidth = document.getPage(pageIndex).mediaBox.width
    val scale = if (pageWidth > 0f) {
        DESKTOP_PDF_PREVIEW_TARGET_WIDTH_PX / pageWidth
    } else {
        DESKTOP_PDF_FALLBACK_SCALE
    }
    return PDFRenderer(document).renderImage(pageIndex, scale).toComposeImageBitmap()
}

internal fun desktopDecodeImagePreview(bytes: ByteArray): DesktopSavedFilePreviewContent =
    runCatching {
        // If Skia cannot decode the bytes, the resulting exception becomes Unavailable.
        DesktopSavedFilePreviewContent.RasterImage(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }.getOrDefault(DesktopSavedFilePreviewContent.Unavailable)

/**
 * Replaces slashes, reserved characters and control characters with '-', then trims whitespace and
 * trailing dots. For example, "a/b: c." becomes "a-b- c". A name that ends up blank becomes
 * "saved-file".
 */
fun desktopSafeSavedFileName(title: String): String =
    title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "-")
        .trim()
        .trimEnd('.')
        .ifBlank { "saved-file" }

/**
 * Passes the extension of the sanitized name to the dialog, or null when that name has no
 * extension, and returns the path the native dialog gives back.
 */
internal fun chooseSavedFileDestination(chooserParent: Component?, displayName: String): Path? {
    val safeName = desktopSafeSavedFileName(displayName)
    return DesktopNativeFileDialog.saveFile(
        chooserParent,
        DesktopSaveFileDialogRequest(
            "Save this file",
            safeName,
            safeName.substringAfterLast('.', "").takeIf(String::isNotBlank),
        ),
    )
}

private const val DESKTOP_PDF_PREVIEW_TARGET_WIDTH_PX = 960f

private const val DESKTOP_PDF_FALLBACK_SCALE = 1.5f

private val DESKTOP_MARKDOWN_FILE_EXTENSIONS = setOf("md", "markdown")
private val DESKTOP_IMAGE_FILE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
/**
 * json and xml are also matched through their MIME types, but the extensions cover files whose
 * MIME type is missing or generic.
 */
private val DESKTOP_PLAIN_TEXT_FILE_EXTENSIONS = setOf(
    "txt", "text", "csv", "tsv", "log", "json", "yaml", "yml", "xml", "html", "htm", "ics",
)
