/*
 * Turns conversation actions into local timeline entries and background repository calls. Each
 * send does the same steps in order: it masks secrets in the text for local display, appends the
 * local message and any secret notice, opens a local handoff, then launches a coroutine. That
 * coroutine sends the unmasked text, marks the handoff accepted through onAccepted, and closes the
 * handoff in a finally block. A send that the repository reports as still queued gets a retry
 * notice linked to the handoff's local entries. Session selection and creation clear live handoff
 * state before the repository call.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.ConversationMessageDeliveryIntent
import space.pritezo.app.data.SecretAwareInputSafety
import space.pritezo.app.data.SteeringDeliveryOutcome
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.ui.media.ThreadMediaAttachment

internal abstract class BackendAgentConversationCommands(
    dependencies: BackendAgentExperienceDependencies
) : BackendAgentInitializationSupport(dependencies), AgentConversationCommands {

    override fun sendMessageWithAttachment(text: String, attachment: VisualAttachmentUploadRecord) {
        sendMessageWithAttachments(text = text, attachments = listOf(attachment))
    }

    override fun sendMessageWithAttachments(
        text: String,
        attachments: List<VisualAttachmentUploadRecord>
    ) {
        // An empty list returns before anything is appended or sent, and the first record sets the
        // default message text.
        if (attachments.isEmpty()) return
        val pendingPrimary = attachments.first()
        // Blank or missing text falls back to the first attachment's default message, so an upload
        // without a caption still carries text.
        val attachmentMessageText = text.takeIf(String::isNotBlank)
            ?: pendingPrimary.defaultAttachmentMessage()
        val projection = SecretAwareInputSafety.projectWithNotice(attachmentMessageText)
        val snapshot = latestSnapshot
        val attachedSessionIds = attachments.mapNotNull(VisualAttachmentUploadRecord::sessionId).distinct()
        // Null session ids are dropped before this check. For example, ids [a, null, a] reduce to
        // [a] and target session a, while [a, b] are refused with a system message.
        if (attachedSessionIds.size > 1) {
            applySystemMessage("Those files couldn't be safely matched to one conversation. Add them again here.")
            return
        }
        val visibleSessionId = currentConversationSessionId()
        // The target is the attachments' shared session, or else the visible one. If neither
        // exists, the send is dropped without any message.
        val targetSessionId = attachedSessionIds.singleOrNull() ?: visibleSessionId ?: return
        // Every record is rewritten to the target session, so the repository upload and the local
        // entries refer to the same conversation.
        val durableAttachments = attachments.map { attachment ->
            attachment.copy(sessionId = targetSessionId)
        }
        val localAttachments = durableAttachments.mapNotNull { attachment ->
            ThreadMediaAttachment.fromLocal(
                record = attachment,
                accountId = snapshot?.session?.accountId,
                sessionId = targetSessionId
            )
        }
        // A local echo is added only when the target is the visible conversation. Otherwise the
        // handoff starts with a null local message id.
        val localMessageId = if (visibleSessionId == targetSessionId) {
            appendLocalUserMessage(projection.safeText, localAttachments).also {
                appendLocalSecretIngressNotice(projection)
            }
        } else {
            null
        }
        val localHandoff = beginLocalHandoff(localMessageId, targetSessionId)
        scope.launch {
            val queuedRetry = try {
                repository.sendSessionMessageWithAttachments(
                    text = attachmentMessageText,
                    records = durableAttachments,
                    onAccepted = { message -> markLocalHandoffAccepted(localHandoff, message) }
                )
            } finally {
                // The handoff is closed even when the send throws, which keeps local handoff state
                // from staying open.
                finishLocalHandoff(localHandoff)
            }
            // Only the first still-queued record sets the notice wording and the retry id. Any
            // other queued records share that single notice.
            val firstAttachment = queuedRetry.firstOrNull()
            if (firstAttachment != null) {
                val copy = when (firstAttachment.attachmentKind) {
                    "video" -> "Still trying to send this video to Buddy. This keeps retrying, or you can cancel."
                    "image" -> "Still trying to send this image to Buddy. This keeps retrying, or you can cancel."
                    else -> "Still trying to send this file to Buddy. This keeps retrying, or you can cancel."
                }
                appendQueuedSendNotice(
                    retryId = firstAttachment.localUploadId,
                    message = copy,
                    sessionId = targetSessionId,
                    localEntries = localHandoff.localEntries
                )
            }
            // This runs after any retry notice, whether or not the send was queued.
            refreshCapabilityPreferencesProjection()
        }
    }

    override fun sendMessage(text: String) {
        if (text.isBlank()) return
        // With no visible session, nothing is appended or sent.
        val targetSessionId = currentConversationSessionId() ?: return
        val projection = SecretAwareInputSafety.projectWithNotice(text)
        val localMessageId = appendLocalUserMessage(projection.safeText)
        appendLocalSecretIngressNotice(projection)
        val localHandoff = beginLocalHandoff(localMessageId, targetSessionId)
        scope.launch {
            val queuedRetry = try {
                // The message uses the Queue intent with no steer request id. A non-null result
                // means it is still retrying under its idempotency key.
                repository.sendSessionMessage(
                    text = text,
                    sessionId = targetSessionId,
                    deliveryIntent = ConversationMessageDeliveryIntent.Queue,
                    steerRequestId = null,
                    onAccepted = { message -> markLocalHandoffAccepted(localHandoff, message) }
                )
            } finally {
                finishLocalHandoff(localHandoff)
            }
            if (queuedRetry != null) {
                appendQueuedSendNotice(
                    retryId = queuedRetry.idempotencyKey,
                    message = "Still trying to reach Buddy. This keeps retrying, or you can cancel.",
                    sessionId = targetSessionId,
                    localEntries = localHandoff.localEntries
                )
            }
            refreshCapabilityPreferencesProjection()
        }
    }

    override fun steerCurrentResponse(text: String) {
        val sessionId = currentConversationSessionId() ?: return
        val snapshot = latestSnapshot ?: return
        // Steering applies only when the latest snapshot belongs to the visible session. A missing
        // or mismatched snapshot drops the text.
        if (snapshot.session.sessionId != sessionId) return
        val activeRequestId = liveContinuityStatusFor(sessionId).activeRequestId
        // With no active request, the text goes through sendMessage instead, which does its own
        // blank check. That is why the blank check below comes after this fallback.
        if (activeRequestId == null) {
            sendMessage(text)
            return
        }
        if (text.isBlank()) return
        val projection = SecretAwareInputSafety.projectWithNotice(text)
        val localMessageId = appendLocalUserMessage(projection.safeText)
        appendLocalSecretIngressNotice(projection)
        val localHandoff = beginLocalHandoff(localMessageId, sessionId)
        scope.launch {
            val outcome = try {
                repository.steerSessionMessage(
                    text = text,
                    sessionId = sessionId,
                    requestId = activeRequestId,
                    onAccepted = { message -> markLocalHandoffAccepted(localHandoff, message) }
                )
            } finally {
                finishLocalHandoff(localHandoff)
            }
            // Delivered needs no feedback. Failed is reported as not sent. RetryAvailable carries
            // the data that its retry notice needs.
            when (outcome) {
                SteeringDeliveryOutcome.Delivered -> Unit
                SteeringDeliveryOutcome.Failed -> applySystemMessage(
                    "That update could not reach the response in progress. It was not sent."
                )
                is SteeringDeliveryOutcome.RetryAvailable -> appendSteeringRetryNotice(outcome)
            }
        }
    }

    override fun loadEarlierMessages() {
        scope.launch {
            repository.loadEarlierMessages()
        }
    }

    override fun selectSession(sessionId: String) {
        // The clear happens right away on the calling thread, before the launched session switch
        // runs.
        liveHandoffRepository.clear()
        scope.launch {
            repository.selectSession(sessionId)
        }
    }

    override fun createSession() {
        // Live handoff state is cleared here too, before the new session is created.
        liveHandoffRepository.clear()
        scope.launch {
            repository.createSession()
        }
    }

    override fun openLiveHandoff() {
        scope.launch {
            liveHandoffRepository.mintView()
        }
    }

    override fun closeLiveHandoff() {
        // Unlike mintView, exitView is called directly rather than inside a coroutine.
        liveHandoffRepository.exitView()
    }
}
