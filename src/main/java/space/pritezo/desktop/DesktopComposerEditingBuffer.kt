/*
 * Holds the composer draft as Compose state, which can only be changed through replace and clear.
 */
package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DesktopComposerEditingBuffer(
    initialText: String
) {
    var text by mutableStateOf(initialText)
        private set

    fun replace(value: String) {
        text = value
    }

    /**
     * Blank text yields an empty message when an attachment is pending; otherwise null means there
     * is nothing to send.
     */
    fun messageForSend(hasPendingAttachment: Boolean): String? {
        return when {
            text.isNotBlank() -> text
            hasPendingAttachment -> ""
            else -> null
        }
    }

    fun clear() {
        text = ""
    }
}
