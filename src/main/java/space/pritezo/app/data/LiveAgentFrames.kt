/*
 * Builds the JSON text frames for the live agent connection: a stream resume request without an
 * id, and a resume acknowledgement and a chat cancellation that each carry the given request id.
 */
package space.pritezo.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun streamResumeRequestFrame(): String =
    buildJsonObject { put("type", "cf_agent_stream_resume_request") }.toString()

fun streamResumeAcknowledgementFrame(requestId: String): String =
    buildJsonObject {
        put("type", "cf_agent_stream_resume_ack")
        put("id", requestId)
    }.toString()

fun chatRequestCancellationFrame(requestId: String): String =
    buildJsonObject {
        put("type", "cf_agent_chat_request_cancel")
        put("id", requestId)
    }.toString()
