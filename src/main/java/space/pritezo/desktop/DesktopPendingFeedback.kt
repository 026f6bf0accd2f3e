/*
 * Holds one message's feedback verdict with an optional note.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.MessageFeedbackVerdict

internal data class DesktopPendingFeedback(
    val messageId: String,
    val verdict: MessageFeedbackVerdict,
    val note: String?,
)
