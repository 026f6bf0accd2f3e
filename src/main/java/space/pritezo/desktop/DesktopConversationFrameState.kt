/*
 * Holds Compose-observable state for one conversation view, so any write recomposes whatever reads
 * that field. routeSend catches /feedback commands before ordinary sending.
 */
package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import space.pritezo.app.ui.model.MessageFeedbackVerdict

/**
 * Per-conversation UI state that the surface remembers across
 * recompositions while the user works inside one room.
 */
internal class DesktopConversationFrameState {
    var expandedImage by mutableStateOf<DesktopExpandedThreadImage?>(null)
    var activeVideo by mutableStateOf<DesktopThreadVideoIdentity?>(null)
    var pendingFeedback by mutableStateOf<DesktopPendingFeedback?>(null)
    var feedbackUnavailable by mutableStateOf(false)
    var attachmentDragState by mutableStateOf<DesktopAttachmentDragState>(DesktopAttachmentDragState.Idle)
    var pointerTarget by mutableStateOf(Offset(0.5f, 0.5f))
    var roomHadPersonMessage by mutableStateOf(false)
    var savedFilesExpanded by mutableStateOf(false)

    /**
     * Plain text goes to onSend untouched and returns its result. A /feedback command never
     * reaches onSend: with no target it flags feedbackUnavailable and returns false, otherwise it
     * queues freeform feedback and returns true.
     */
    fun routeSend(
        raw: String,
        latestFeedbackMessageId: String?,
        onSend: (String) -> Boolean,
    ): Boolean {
        val trimmed = raw.trim()
        // Only an exact match or a trailing space counts, so "/feedbackx" is sent as plain text.
        val isFeedbackCommand = trimmed == "/feedback" || trimmed.startsWith("/feedback ")
        if (!isFeedbackCommand) return onSend(raw)
        val target = latestFeedbackMessageId ?: run {
            feedbackUnavailable = true
            return false
        }
        // For example, " /feedback too slow " gives "too slow", and a bare "/feedback" gives a
        // null body.
        val freeformBody = trimmed.removePrefix("/feedback").trim().ifBlank { null }
        pendingFeedback = DesktopPendingFeedback(target, MessageFeedbackVerdict.Freeform, freeformBody)
        return true
    }
}
