/*
 * Turns raw live agent socket frames into typed actions, then folds those actions into a
 * LiveSessionContinuityStatus. parseLiveAgentProtocolAction reads each frame's type. For
 * chat-response frames, parseChatResponse decodes a nested JSON body, and streamingTextAction maps
 * that body's chunk type to a step, text or tool action. withLiveProtocolAction is the reducer: it
 * sends each action to a helper that returns a copied status keyed by request id, so frames must
 * be applied in arrival order. Step text waits in heldStepText until the step settles; a tool call
 * in the step discards it, otherwise it joins text as a new paragraph, and person-message drafts
 * wait in pendingPersonMessages until their tool output reports sending.
 */
package space.pritezo.app.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import space.pritezo.app.api.VxbeClientJson

/**
 * Each action comes from one frame. Request ids are nullable where the frame may lack one. replay
 * carries the frame's replay flag: a response created from replayed chunks starts hidden until
 * StreamReplayCaughtUp or StreamTurnCompleted makes it visible.
 */
sealed interface LiveAgentProtocolAction {
    data object SnapshotInvalidated : LiveAgentProtocolAction

    data class StateRevisionChanged(val revision: Long?) : LiveAgentProtocolAction

    data class RecoveryChanged(val recovering: Boolean) : LiveAgentProtocolAction

    data class StreamResuming(val requestId: String?) : LiveAgentProtocolAction

    data object StreamUnavailable : LiveAgentProtocolAction

    data class StreamProgress(val requestId: String?) : LiveAgentProtocolAction

    data class StreamReplayCaughtUp(val requestId: String?) : LiveAgentProtocolAction

    /**
     * resetsReplay is set only for message-start chunks; together with replay it makes
     * withStreamTextStarted discard the existing same-request response and start over.
     */
    data class StreamTextStarted(
        val requestId: String,
        val messageId: String?,
        val replay: Boolean,
        val resetsReplay: Boolean = false
    ) : LiveAgentProtocolAction

    data class StreamTextDelta(
        val requestId: String,
        val messageId: String?,
        val delta: String,
        val replay: Boolean
    ) : LiveAgentProtocolAction

    data class StreamTextFinished(
        val requestId: String,
        val messageId: String?,
        val replay: Boolean
    ) : LiveAgentProtocolAction

    data class StreamStepStarted(
        val requestId: String,
        val replay: Boolean
    ) : LiveAgentProtocolAction

    /**
     * personMessage is non-null only for a tool-input-available chunk flagged as a person message
     * whose input carries a non-empty message.
     */
    data class StreamStepCalledTool(
        val requestId: String,
        val replay: Boolean,
        val personMessage: PersonMessageDraft? = null
    ) : LiveAgentProtocolAction

    data class StreamPersonMessageSent(
        val requestId: String,
        val toolCallId: String,
        val replay: Boolean
    ) : LiveAgentProtocolAction

    data class StreamStepFinished(
        val requestId: String,
        val replay: Boolean
    ) : LiveAgentProtocolAction

    data class StreamTurnCompleted(val requestId: String?) : LiveAgentProtocolAction

    data class UnrecognizedFrame(val type: String?) : LiveAgentProtocolAction
}

// Frame types of the live agent socket.
private const val AGENT_STATE_FRAME_TYPE = "cf_agent_state"
private const val AGENT_IDENTITY_FRAME_TYPE = "cf_agent_identity"
private const val AGENT_MCP_SERVERS_FRAME_TYPE = "cf_agent_mcp_servers"

private const val AGENT_SESSION_STATUS_FRAME_TYPE = "cf_agent_session"
private const val AGENT_SESSION_ERROR_FRAME_TYPE = "cf_agent_session_error"
private const val AGENT_STATE_ERROR_FRAME_TYPE = "cf_agent_state_error"
private const val CHAT_MESSAGES_SYNC_FRAME_TYPE = "cf_agent_chat_messages"
private const val CHAT_MESSAGE_UPDATED_FRAME_TYPE = "cf_agent_message_updated"
private const val CHAT_CLEAR_FRAME_TYPE = "cf_agent_chat_clear"
private const val CHAT_RECOVERING_FRAME_TYPE = "cf_agent_chat_recovering"
private const val STREAM_RESUMING_FRAME_TYPE = "cf_agent_stream_resuming"
private const val STREAM_RESUME_NONE_FRAME_TYPE = "cf_agent_stream_resume_none"
private const val STREAM_PENDING_FRAME_TYPE = "cf_agent_stream_pending"
private const val CHAT_RESPONSE_FRAME_TYPE = "cf_agent_use_chat_response"

// Stream body chunk types carried in the body of cf_agent_use_chat_response
// frames.
private const val MESSAGE_START_CHUNK_TYPE = "start"
private const val STEP_START_CHUNK_TYPE = "start-step"
private const val TEXT_START_CHUNK_TYPE = "text-start"
private const val TEXT_DELTA_CHUNK_TYPE = "text-delta"
private const val TEXT_END_CHUNK_TYPE = "text-end"
private const val STEP_FINISH_CHUNK_TYPE = "finish-step"
private const val TOOL_INPUT_AVAILABLE_CHUNK_TYPE = "tool-input-available"
private const val TOOL_OUTPUT_AVAILABLE_CHUNK_TYPE = "tool-output-available"

// The tool calls an agent step can carry in a stream. Any of them marks the
// step's working note as consumed; only person messages extract displayable
// progress text from the call.
private val TOOL_CALL_CHUNK_TYPES =
    setOf("tool-input-start", "tool-input-available", "tool-input-error")
/**
 * Placed between settled step texts and person messages, and skipped when text is empty or already
 * ends with it, so paragraphs are never separated twice.
 */
private const val LIVE_TEXT_STEP_SEPARATOR = "\n\n"

private fun JsonElement?.objectOrNull(): JsonObject? = this as? JsonObject

private fun JsonElement?.primitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

private fun JsonElement?.stringOrNull(): String? = primitiveOrNull()
// Only string primitives count; numbers, booleans and null yield null.
    ?.takeIf(JsonPrimitive::isString)
    ?.content

// Maps one live agent frame to the action it implies. Frames that carry
// nothing for the live projection yield null; unparseable or unknown frames
// yield UnrecognizedFrame.
fun parseLiveAgentProtocolAction(frameText: String): LiveAgentProtocolAction? {
    // Malformed JSON and a root that is not an object both end as UnrecognizedFrame with a null
    // type.
    val frame = runCatching {
        VxbeClientJson.json.parseToJsonElement(frameText)
    }.getOrNull()
        .let { it.objectOrNull() }
        ?: return LiveAgentProtocolAction.UnrecognizedFrame(type = null)

    // A missing or non-string type gives null, which matches no branch and falls to
    // UnrecognizedFrame(null).
    val frameType = frame["type"].stringOrNull()
    return when (frameType) {
        AGENT_SESSION_STATUS_FRAME_TYPE -> null

        AGENT_STATE_ERROR_FRAME_TYPE,
        AGENT_SESSION_ERROR_FRAME_TYPE ->
            LiveAgentProtocolAction.SnapshotInvalidated

        // revision is null when state is not an object or its revision cannot be read as a long,
        // for example 3.5.
        AGENT_STATE_FRAME_TYPE -> LiveAgentProtocolAction.StateRevisionChanged(
            revision = frame["state"].objectOrNull()
                ?.get("revision")
                .primitiveOrNull()
                ?.longOrNull
        )

        CHAT_MESSAGES_SYNC_FRAME_TYPE -> null

        // A recovering field that is missing or not a boolean invalidates the snapshot rather than
        // assuming a value.
        CHAT_RECOVERING_FRAME_TYPE ->
            frame["recovering"].primitiveOrNull()
                ?.booleanOrNull
                ?.let(LiveAgentProtocolAction::RecoveryChanged)
                ?: LiveAgentProtocolAction.SnapshotInvalidated

        // A missing or blank id likewise falls back to SnapshotInvalidated.
        STREAM_RESUMING_FRAME_TYPE -> frame["id"].stringOrNull()
            ?.takeIf(String::isNotBlank)
            ?.let(LiveAgentProtocolAction::StreamResuming)
            ?: LiveAgentProtocolAction.SnapshotInvalidated

        STREAM_RESUME_NONE_FRAME_TYPE ->
            LiveAgentProtocolAction.StreamUnavailable

        // A pending stream resumes without an id, so the reducer keeps the current
        // activeRequestId.
        STREAM_PENDING_FRAME_TYPE ->
            LiveAgentProtocolAction.StreamResuming(requestId = null)

        AGENT_IDENTITY_FRAME_TYPE,
        CHAT_CLEAR_FRAME_TYPE,
        CHAT_MESSAGE_UPDATED_FRAME_TYPE,
        AGENT_MCP_SERVERS_FRAME_TYPE -> null

        AGENT_TOOL_EVENT_FRAME_TYPE -> null

        CHAT_RESPONSE_FRAME_TYPE -> parseChatResponse(frame)

        else -> LiveAgentProtocolAction.UnrecognizedFrame(frameType)
    }
}

private const val AGENT_TOOL_EVENT_FRAME_TYPE = "agent-tool-event"

/**
 * The precedence is done, then replayComplete, then the body's action, then plain progress. The
 * body is parsed even when a flag wins: done=true with a text-delta body yields only
 * StreamTurnCompleted, so that delta is never applied. Missing or non-boolean flags count as
 * false.
 */
private fun parseChatResponse(frame: JsonObject): LiveAgentProtocolAction {
    val requestId = frame["id"].stringOrNull()?.takeIf(String::isNotBlank)
    val done = frame["done"].primitiveOrNull()?.booleanOrNull == true
    val replayComplete = frame["replayComplete"].primitiveOrNull()?.booleanOrNull == true
    val replay = frame["replay"].primitiveOrNull()?.booleanOrNull == true
    // body is a JSON document encoded as a string inside the frame and is parsed a second time. A
    // malformed body, a non-object body, or a chunk that maps to nothing gives null, and the frame
    // becomes StreamProgress.
    val body = frame["body"].stringOrNull()
        ?.let { runCatching { VxbeClientJson.json.parseToJsonElement(it) }.getOrNull() }
        .let { it.objectOrNull() }
        ?.let { streamingTextAction(requestId, replay, it) }

    return when {
        done -> LiveAgentProtocolAction.StreamTurnCompleted(requestId)
        replayComplete -> LiveAgentProtocolAction.StreamReplayCaughtUp(requestId)
        body != null -> body
        else -> LiveAgentProtocolAction.StreamProgress(requestId)
    }
}

// Translates one stream chunk into the step/text action it implies.
// Other chunk types, and chunks without a request id, yield nothing.
private fun streamingTextAction(
    requestId: String?,
    replay: Boolean,
    body: JsonObject
): LiveAgentProtocolAction? {
    // Without a request id no chunk maps, so the frame reduces to StreamProgress(null).
    if (requestId == null) return null
    val messageId = body["messageId"].stringOrNull()?.takeIf(String::isNotBlank)
    return when (body["type"].stringOrNull()) {
        STEP_START_CHUNK_TYPE -> LiveAgentProtocolAction.StreamStepStarted(requestId, replay)

        // A turn opens by minting its message id; during replay it resets
        // the response being rebuilt.
        MESSAGE_START_CHUNK_TYPE -> messageId?.let {
            LiveAgentProtocolAction.StreamTextStarted(requestId, it, replay, resetsReplay = true)
        }

        TEXT_START_CHUNK_TYPE -> LiveAgentProtocolAction.StreamTextStarted(requestId, messageId, replay)
        // A text-delta chunk whose delta is missing or not a string yields null rather than an
        // empty delta.
        TEXT_DELTA_CHUNK_TYPE -> body["delta"].stringOrNull()
            ?.let { LiveAgentProtocolAction.StreamTextDelta(requestId, messageId, it, replay) }
        TEXT_END_CHUNK_TYPE ->
            LiveAgentProtocolAction.StreamTextFinished(requestId, messageId, replay)

        // A tool call in the step means the step's text was a working note,
        // not the answer. Ordinary tool inputs consume the note silently;
        // person-message inputs also carry a draft of their text.
        in TOOL_CALL_CHUNK_TYPES -> LiveAgentProtocolAction.StreamStepCalledTool(
            requestId,
            replay,
            personMessage = personMessageDraft(body)
        )

        // A person message being sent makes its text part of the answer:
        // promote the draft recorded from the tool input.
        TOOL_OUTPUT_AVAILABLE_CHUNK_TYPE -> personMessageSentToolCallId(body)
            ?.let { LiveAgentProtocolAction.StreamPersonMessageSent(requestId, it, replay) }

        STEP_FINISH_CHUNK_TYPE -> LiveAgentProtocolAction.StreamStepFinished(requestId, replay)
        else -> null
    }
}

// A new step settles the previous step's held text and reopens the
// same-request response; without one, a fresh response starts.
private fun LiveSessionContinuityStatus.withStreamStepStarted(action: LiveAgentProtocolAction.StreamStepStarted) =
    copy(
        activeRequestId = action.requestId,
        streamingResponse = streamingResponse?.takeIf { it.requestId == action.requestId }?.withHeldStepSettled()
            ?.copy(completed = false)
            ?: LiveStreamingResponse(requestId = action.requestId, visible = !action.replay)
    )

/**
 * Opens or continues the response for a text or message-start chunk. Only a brand-new response
 * takes visible from the action; an existing one keeps its visibility.
 */
private fun LiveSessionContinuityStatus.withStreamTextStarted(action: LiveAgentProtocolAction.StreamTextStarted): LiveSessionContinuityStatus {
    // A replayed message-start with resetsReplay discards the same-request response, so the replay
    // rebuilds it from empty.
    val current = streamingResponse
        ?.takeIf { it.requestId == action.requestId }
        ?.takeUnless { action.replay && action.resetsReplay }

    // A fresh response is visible and writing only when the chunk is live, not replayed.
    val next = if (current == null) {
        LiveStreamingResponse(
            requestId = action.requestId,
            messageId = action.messageId,
            visible = !action.replay,
            writing = !action.replay
        )
    } else {
        // The first known messageId is kept. writing latches true once any live chunk arrives.
        current.copy(
            messageId = current.messageId ?: action.messageId,
            writing = current.writing || !action.replay,
            completed = false
        )
    }
    return copy(
        activeRequestId = action.requestId,
        streamingResponse = next
    )
}

/**
 * Deltas accumulate in heldStepText, not in text; they reach text only when the step settles
 * without a tool call.
 */
private fun LiveSessionContinuityStatus.withStreamTextDelta(action: LiveAgentProtocolAction.StreamTextDelta): LiveSessionContinuityStatus {
    val current = streamingResponse?.takeIf { it.requestId == action.requestId }

    // A replayed delta while the stream is resuming rebuilds the response,
    // unless the existing same-request response is still hidden.
    val rebuild = action.replay && resumingStream && (current == null || current.visible)

    // Here a response for another request is replaced, not merged.
    val next = if (current == null || rebuild) {
        LiveStreamingResponse(
            requestId = action.requestId,
            messageId = action.messageId,
            visible = !action.replay,
            writing = !action.replay,
            heldStepText = action.delta
        )
    } else {
        // Any live delta makes the response visible and writing, and clears completed.
        current.copy(
            messageId = current.messageId ?: action.messageId,
            visible = current.visible || !action.replay,
            writing = current.writing || !action.replay,
            completed = false,
            heldStepText = if (current.stepCalledTool) {
                ""
            } else {
                current.heldStepText + action.delta
            }
        )
    }

    return copy(
        activeRequestId = action.requestId,
        streamingResponse = next
    )
}

/**
 * A tool call discards the step's held text and marks the step. With no same-request response, a
 * new one is created. A draft is stored under its toolCallId; re-adding the same id replaces the
 * earlier draft.
 */
private fun LiveSessionContinuityStatus.withStreamStepCalledTool(action: LiveAgentProtocolAction.StreamStepCalledTool): LiveSessionContinuityStatus {
    val current = streamingResponse?.takeIf { it.requestId == action.requestId }
    val base = current?.copy(heldStepText = "", stepCalledTool = true)
        ?: LiveStreamingResponse(
            requestId = action.requestId,
            visible = !action.replay,
            stepCalledTool = true
        )
    val message = action.personMessage
    return copy(
        activeRequestId = action.requestId,
        streamingResponse = if (message != null) {
            base.copy(pendingPersonMessages = base.pendingPersonMessages + (message.toolCallId to message.message))
        } else {
            base
        }
    )
}
/**
 * A sent person message goes straight into text, not into heldStepText, so it survives the step's
 * tool flag. Without a matching response or draft, the status is returned unchanged.
 */
private fun LiveSessionContinuityStatus.withStreamPersonMessageSent(action: LiveAgentProtocolAction.StreamPersonMessageSent): LiveSessionContinuityStatus {
    val current = streamingResponse?.takeIf { it.requestId == action.requestId } ?: return this
    val message = current.pendingPersonMessages[action.toolCallId] ?: return this
    val separator = if (current.text.isEmpty() || current.text.endsWith(LIVE_TEXT_STEP_SEPARATOR)) {
        ""
    } else {
        LIVE_TEXT_STEP_SEPARATOR
    }
    return copy(
        activeRequestId = action.requestId,
        streamingResponse = current.copy(
            text = current.text + separator + message,
            visible = current.visible || !action.replay,
            completed = false,
            pendingPersonMessages = current.pendingPersonMessages - action.toolCallId
        )
    )
}

/**
 * Settles the held text of the active request's step; see withHeldStepSettled.
 */
private fun LiveSessionContinuityStatus.withStreamStepFinished(action: LiveAgentProtocolAction.StreamStepFinished): LiveSessionContinuityStatus {
    // A step closing under a request other than the active one leaves the
    // status untouched.
    if (action.requestId != activeRequestId) return this

    val current = streamingResponse?.takeIf { it.requestId == action.requestId } ?: return this
    return copy(streamingResponse = current.withHeldStepSettled())
}

// Clears the step's held text and tool flag. When the step called no tool,
// its held text was the answer and is appended to the running text as a new
// paragraph.
private fun LiveStreamingResponse.withHeldStepSettled(): LiveStreamingResponse {
    val dropped = copy(heldStepText = "", stepCalledTool = false)
    if (stepCalledTool || heldStepText.isEmpty()) return dropped
    val separator = if (text.isEmpty() || text.endsWith(LIVE_TEXT_STEP_SEPARATOR)) {
        ""
    } else {
        LIVE_TEXT_STEP_SEPARATOR
    }
    return dropped.copy(text = text + separator + heldStepText)
}

private const val PERSON_MESSAGE_SENDING_STATUS = "sending"

// A person-message chunk carries toolMetadata.vxbe.personMessage == true.
private fun JsonObject.isPersonMessageChunk(): Boolean {
    val vxbeMetadata = this["toolMetadata"].objectOrNull()
        ?.get("vxbe")
        .objectOrNull()
    return vxbeMetadata?.get("personMessage").primitiveOrNull()?.booleanOrNull == true
}

// Reads the draft of a person-message tool input: the trimmed, non-empty
// `message` of its input, paired with the call id. Anything else yields no
// draft.
private fun personMessageDraft(body: JsonObject): PersonMessageDraft? {
    if (body["type"].stringOrNull() != TOOL_INPUT_AVAILABLE_CHUNK_TYPE || !body.isPersonMessageChunk()) {
        return null
    }
    val toolCallId = body["toolCallId"].stringOrNull()?.takeIf(String::isNotBlank) ?: return null
    return body["input"]
        .objectOrNull()
        ?.get("message")
        .stringOrNull()
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { PersonMessageDraft(toolCallId, it) }
}

// A person-message tool output with status "sending" names the call whose
// draft joins the transcript; other outputs name none.
private fun personMessageSentToolCallId(body: JsonObject): String? {
    if (!body.isPersonMessageChunk()) {
        return null
    }
    val status = body["output"]
        .objectOrNull()
        ?.get("status")
        .stringOrNull()
    if (status != PERSON_MESSAGE_SENDING_STATUS) {
        return null
    }
    return body["toolCallId"].stringOrNull()?.takeIf(String::isNotBlank)
}

/**
 * Applies one action and returns the next status. Request-scoped actions only touch a streaming
 * response whose requestId matches the action.
 */
fun LiveSessionContinuityStatus.withLiveProtocolAction(action: LiveAgentProtocolAction): LiveSessionContinuityStatus {
    val next = when (action) {
        // State revisions, invalidated snapshots and unrecognized frames
        // leave the continuity status unchanged.
        LiveAgentProtocolAction.SnapshotInvalidated,
        is LiveAgentProtocolAction.StateRevisionChanged,
        is LiveAgentProtocolAction.UnrecognizedFrame ->
            this

        is LiveAgentProtocolAction.RecoveryChanged -> copy(
            recoveringTurn = action.recovering
        )

        is LiveAgentProtocolAction.StreamResuming -> copy(
            resumingStream = true,
            activeRequestId = action.requestId ?: activeRequestId
        )

        // With no stream to resume, the active request and any partial response are discarded.
        LiveAgentProtocolAction.StreamUnavailable -> copy(
            resumingStream = false,
            activeRequestId = null,
            streamingResponse = null
        )

        // A caught-up replay ends resumption and reveals the streaming
        // response.
        is LiveAgentProtocolAction.StreamReplayCaughtUp -> copy(
            resumingStream = false,
            activeRequestId = action.requestId ?: activeRequestId,
            streamingResponse = streamingResponse?.copy(visible = true)
        )

        is LiveAgentProtocolAction.StreamTurnCompleted -> if (
            action.requestId == null || action.requestId == activeRequestId
        ) {
            // When both the action's id and activeRequestId are null, completedRequestIds is left
            // as it is.
            val completedRequestId = action.requestId ?: activeRequestId
            copy(
                resumingStream = false,
                activeRequestId = null,
                completedRequestIds = completedRequestId
                    ?.let { completedRequestIds + it }
                    ?: completedRequestIds,
                streamingResponse = streamingResponse
                    ?.takeIf { action.requestId == null || it.requestId == action.requestId }
                    ?.withHeldStepSettled()
                    ?.copy(
                        visible = true,
                        writing = false,
                        completed = true
                    )
            )
        } else {
            this
        }

        is LiveAgentProtocolAction.StreamProgress -> copy(
            activeRequestId = action.requestId ?: activeRequestId
        )

        is LiveAgentProtocolAction.StreamStepStarted ->
            withStreamStepStarted(action)

        is LiveAgentProtocolAction.StreamTextStarted -> withStreamTextStarted(action)

        is LiveAgentProtocolAction.StreamTextDelta -> withStreamTextDelta(action)

        is LiveAgentProtocolAction.StreamStepCalledTool ->
            withStreamStepCalledTool(action)

        is LiveAgentProtocolAction.StreamPersonMessageSent ->
            withStreamPersonMessageSent(action)

        is LiveAgentProtocolAction.StreamStepFinished ->
            withStreamStepFinished(action)

        is LiveAgentProtocolAction.StreamTextFinished -> if (action.requestId == activeRequestId) {
            copy(
                activeRequestId = action.requestId,
                streamingResponse = streamingResponse
                    ?.takeIf { it.requestId == action.requestId }
                    ?.let { existing ->
                        existing.copy(
                            messageId = existing.messageId ?: action.messageId,
                            writing = false
                        )
                    }
            )
        } else {
            this
        }
    }
    // An action that changes nothing returns the same instance rather than an equal copy.
    return if (next == this) this else next
}
