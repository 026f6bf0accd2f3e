/*
 * Submits feedback on a chat message in a coroutine, sending the verdict's wire value and the note
 * for the session captured at call time. Afterwards it appends a system notice saying whether the
 * submission was saved.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.MessageFeedbackVerdict

internal abstract class BackendAgentActionMessageCommands(dependencies: BackendAgentExperienceDependencies) :
    BackendAgentConversationCommands(dependencies),
    AgentConversationReplyCommands {

    override fun sendMessageFeedback(
        messageId: String,
        verdict: MessageFeedbackVerdict,
        note: String?,
    ) {
        // With no snapshot session there is nowhere to send feedback, so the call returns
        // silently.
        val sessionId = latestSnapshot?.session?.sessionId ?: return
        scope.launch {
            val saved = repository.submitMessageFeedback(
                sessionId = sessionId,
                messageId = messageId,
                verdict = verdict.wireValue,
                note = note,
            )
            // The user may switch conversations while the submission runs, so the notice is added
            // only if the captured session is still current.
            if (sessionId == currentConversationSessionId()) {
                val message = if (saved) {
                    "Shared with VXBE. Thank you."
                } else {
                    "That share didn't go through. Please try again in a moment."
                }
                conversationEntries = conversationEntries + ChatEntry.SystemNotice(
                    id = "feedback_share_" + nextPendingId("notice"),
                    text = message,
                )
            }
        }
    }

}
