/*
 * Keeps composer attachment state per thread key in a Compose state map, so changes recompose the
 * UI that reads them. Unknown keys read as the default state, and an update that returns to the
 * default removes the key instead of storing it.
 */
package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import space.pritezo.app.data.VisualAttachmentUploadRecord

internal class DesktopComposerAttachmentStore {
    private var states by mutableStateOf<Map<String, DesktopComposerAttachmentState>>(emptyMap())

    fun stateFor(threadKey: String): DesktopComposerAttachmentState =
        states[threadKey] ?: DesktopComposerAttachmentState()

    fun update(
        threadKey: String,
        transform: (DesktopComposerAttachmentState) -> DesktopComposerAttachmentState
    ) {
        val nextState = transform(stateFor(threadKey))
        states = if (nextState == DesktopComposerAttachmentState()) {
            states - threadKey
        } else {
            states + (threadKey to nextState)
        }
    }

    /**
     * Returns the pending list as it was before clearing it. The error and origin are reset too,
     * but the busy flag is left as it is.
     */
    fun takePendingForSend(threadKey: String): List<VisualAttachmentUploadRecord> {
        val pendingAttachments = stateFor(threadKey).pendingAttachments
        update(threadKey) { state ->
            state.copy(
                pendingAttachments = emptyList(),
                attachmentError = null,
                attachmentInputOrigin = null
            )
        }
        return pendingAttachments
    }
}
