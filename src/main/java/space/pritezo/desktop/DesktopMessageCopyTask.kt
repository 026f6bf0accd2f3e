/*
 * Binds one text, a clipboard and a copied flag, then runs copyDesktopText with the clipboard
 * writer and a callback that sets the flag to true.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard

internal class DesktopMessageCopyTask(
    private val text: String,
    private val clipboard: Clipboard,
    private val copied: MutableState<Boolean>
) {
    suspend fun run() = copyDesktopText(
        text,
        DesktopMessageClipboardWriter(clipboard)::invoke,
        { copied.value = true }
    )
}
