/*
 * Wraps text in an AWT StringSelection inside a ClipEntry and sets it on the Compose clipboard;
 * the suspending invoke lets callers pass it as a function reference.
 */
package space.pritezo.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.awt.datatransfer.StringSelection

internal class DesktopMessageClipboardWriter(private val clipboard: Clipboard) {
    @OptIn(ExperimentalComposeUiApi::class)
    suspend operator fun invoke(copiedText: String) {
        clipboard.setClipEntry(ClipEntry(StringSelection(copiedText)))
    }
}
