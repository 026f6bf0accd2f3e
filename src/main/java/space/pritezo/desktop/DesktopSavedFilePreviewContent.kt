/*
 * Models what a desktop saved-file preview can show: plain or Markdown text, a raster image, a
 * PDF, or nothing. PdfDocument forwards page count, page rendering and closing to the wrapped
 * preview document.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import com.mikepenz.markdown.model.State

internal sealed interface DesktopSavedFilePreviewContent {
    data class PlainText(
        val text: String,
    ) : DesktopSavedFilePreviewContent

    data class Markdown(
        val text: String,
        val parsed: State,
    ) : DesktopSavedFilePreviewContent

    data class RasterImage(
        val image: ImageBitmap,
    ) : DesktopSavedFilePreviewContent

    data object Unavailable : DesktopSavedFilePreviewContent

    class PdfDocument(
        private val preview: DesktopPdfPreviewDocument,
    ) : DesktopSavedFilePreviewContent {
        /**
         * Read once at construction, so this value does not follow later changes in the wrapped
         * document.
         */
        val pageCount: Int = preview.pageCount

        fun renderPage(pageIndex: Int): ImageBitmap? = preview.renderPage(pageIndex)

        fun close() {
            preview.close()
        }
    }
}
