/*
 * Wraps a loaded PDF so its pages can be rendered as bitmaps until it is closed. One lock makes
 * rendering and closing take turns.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.apache.pdfbox.pdmodel.PDDocument

class DesktopPdfPreviewDocument(
    private val document: PDDocument,
    private val pageRenderer: (PDDocument, Int) -> ImageBitmap = ::desktopRenderPdfPreviewPage,
) {
    private val closed = AtomicBoolean()
    private val accessLock = ReentrantLock()

    val pageCount: Int = document.numberOfPages

    fun renderPage(pageIndex: Int): ImageBitmap? {
        if (closed.get()) return null
        return accessLock.withLock {
            // The closed flag is checked again under the lock because close may have run after the
            // first check. Indexes out of range, such as pageCount itself, give null.
            if (closed.get() || pageIndex !in 0..<pageCount) return@withLock null
            runCatching { pageRenderer(document, pageIndex) }.getOrNull()
        }
    }

    fun close() {
        // compareAndSet lets only the first close call reach the document.
        if (!closed.compareAndSet(false, true)) return
        accessLock.withLock {
            runCatching { document.close() }
        }
    }
}
