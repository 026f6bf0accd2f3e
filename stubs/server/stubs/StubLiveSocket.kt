// Backend stand-in: the live WebSocket per session (/api/sessions/{id}/live, bearer token in the
// Authorization header). The reply to each posted message is streamed here as UI-stream chunks
// inside `cf_agent_use_chat_response` frames (start, start-step, text-start, text-delta…, text-end,
// finish-step, finish, then a `done` frame), and is listed in the session's messages before the turn
// completes. Understands `cf_agent_stream_resume_request`/`_ack` (replay of the running reply) and
// `cf_agent_chat_request_cancel`.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.RunningActionDto

private const val CHAT_RESPONSE = "cf_agent_use_chat_response"
private const val DELTA_PAUSE_MILLIS = 35L

/** One reply being streamed: the chunks sent so far, for replay to a resuming socket. */
private class StubStream(val requestId: String, val actionId: String) {
    val lock = Mutex()
    val sentChunks = mutableListOf<String>()
    val text = StringBuilder()
    val awaitingAck: MutableSet<DefaultWebSocketServerSession> = ConcurrentHashMap.newKeySet()
    var job: Job? = null
}

/** The live sockets per session and the replies streaming to them. */
class StubLiveHub internal constructor(private val application: Application, internal val pages: StubPages) {
    private val sockets = ConcurrentHashMap<String, MutableSet<DefaultWebSocketServerSession>>()
    private val streams = ConcurrentHashMap<String, StubStream>()
    private val turnLocks = ConcurrentHashMap<String, Mutex>()

    /** Starts the reply to [message]; a steering message first stops the reply under way. */
    internal fun reply(account: StubAccount, session: StubSession, message: BuddyMessageDto, steer: Boolean) {
        if (steer) streams[session.sessionId]?.job?.cancel()
        val turnLock = turnLocks.computeIfAbsent(session.sessionId) { Mutex() }
        application.launch {
            turnLock.withLock { streamReply(account, session, message) }
        }
    }

    /** Stops the reply whose running action is [actionId], and waits until it has settled. */
    internal suspend fun stop(account: StubAccount, session: StubSession, actionId: String) {
        val stream = streams[session.sessionId]?.takeIf { it.actionId == actionId }
        if (stream != null) {
            stream.job?.cancel()
            stream.job?.join()
        } else {
            synchronized(account) {
                session.actions[actionId]?.takeIf { it.status == "running" }?.let {
                    session.actions[actionId] = it.copy(status = "stopped", completedAt = stubNow(), updatedAt = stubNow())
                    session.touch()
                }
            }
        }
    }

    private suspend fun streamReply(account: StubAccount, session: StubSession, message: BuddyMessageDto) {
        val requestId = newStubId("req")
        val actionId = newStubId("action")
        val replyId = newStubId("msg")
        val stream = StubStream(requestId, actionId)
        val composed = synchronized(account) {
            val now = stubNow()
            session.actions[actionId] = RunningActionDto(
                actionId = actionId,
                sessionId = session.sessionId,
                title = "Replying",
                summary = "Replying to your message",
                status = "running",
                createdAt = now,
                startedAt = now,
                latestActivity = "Writing",
            )
            session.touch()
            StubReplies.compose(account, session, message, actionId, pages)
        }
        streams[session.sessionId] = stream
        stream.job = kotlinx.coroutines.currentCoroutineContext()[Job]
        var stopped = false
        try {
            sendState(session)
            val partId = newStubId("part")
            emitChunk(session, stream, buildJsonObject { put("type", "start"); put("messageId", replyId) })
            emitChunk(session, stream, buildJsonObject { put("type", "start-step") })
            emitChunk(session, stream, buildJsonObject { put("type", "text-start"); put("id", partId); put("messageId", replyId) })
            val pieces = composed.text.split(Regex("(?<=\\s)")).filter { it.isNotEmpty() }
            for ((index, piece) in pieces.withIndex()) {
                delay(DELTA_PAUSE_MILLIS)
                stream.text.append(piece)
                emitChunk(session, stream, buildJsonObject {
                    put("type", "text-delta"); put("id", partId); put("messageId", replyId); put("delta", piece)
                })
                // The working to-do is ticked as the reply's work runs: all done with its last piece.
                val todo = composed.todo ?: continue
                val done = (index + 1) * todo.size / pieces.size
                if (done > (index * todo.size / pieces.size)) {
                    synchronized(account) {
                        session.workingTodo = StubReplies.todoSnapshot(todo, done)
                        session.touch()
                    }
                    sendState(session)
                }
            }
            emitChunk(session, stream, buildJsonObject { put("type", "text-end"); put("id", partId); put("messageId", replyId) })
            emitChunk(session, stream, buildJsonObject { put("type", "finish-step") })
            emitChunk(session, stream, buildJsonObject { put("type", "finish") })
        } catch (cancelled: CancellationException) {
            stopped = true
        } finally {
            withContext(NonCancellable) {
                synchronized(account) {
                    val now = stubNow()
                    val text = stream.text.toString().trim().ifEmpty { if (stopped) "(stopped)" else composed.text }
                    session.messages += BuddyMessageDto(
                        messageId = replyId,
                        sessionId = session.sessionId,
                        turnId = message.turnId,
                        role = "buddy",
                        text = text,
                        createdAt = now,
                        source = "live",
                        relatedActionId = actionId,
                        webSources = composed.webSources,
                    )
                    session.actions[actionId] = session.actions.getValue(actionId).copy(
                        status = if (stopped) "stopped" else "completed",
                        completedAt = now,
                        updatedAt = now,
                        latestActivity = null,
                    )
                    session.currentActivity = null
                    session.addActivity(if (stopped) "reply_stopped" else "reply_sent", if (stopped) "Reply stopped" else "Replied", text.take(120), message.turnId)
                    session.touch()
                }
                streams.remove(session.sessionId, stream)
                stream.lock.withLock {
                    broadcast(session, buildJsonObject { put("type", CHAT_RESPONSE); put("id", requestId); put("body", ""); put("done", true) }.toString())
                }
                sendState(session)
            }
        }
    }

    private suspend fun emitChunk(session: StubSession, stream: StubStream, chunk: JsonObject) {
        val body = chunk.toString()
        stream.lock.withLock {
            stream.sentChunks += body
            val frame = chatFrame(stream.requestId, body, replay = false)
            for (socket in sockets[session.sessionId].orEmpty()) {
                if (socket !in stream.awaitingAck) socket.trySend(frame)
            }
        }
    }

    private fun chatFrame(requestId: String, body: String, replay: Boolean): String = buildJsonObject {
        put("type", CHAT_RESPONSE)
        put("id", requestId)
        put("body", body)
        put("done", false)
        if (replay) put("replay", true)
    }.toString()

    private suspend fun sendState(session: StubSession) {
        broadcast(session, buildJsonObject {
            put("type", "cf_agent_state")
            putJsonObject("state") { put("revision", session.revision) }
        }.toString())
    }

    private suspend fun broadcast(session: StubSession, frame: String) {
        for (socket in sockets[session.sessionId].orEmpty()) socket.trySend(frame)
    }

    private suspend fun DefaultWebSocketServerSession.trySend(frame: String) {
        runCatching { outgoing.send(Frame.Text(frame)) }
    }

    internal suspend fun serve(socket: DefaultWebSocketServerSession, session: StubSession) {
        val members = sockets.computeIfAbsent(session.sessionId) { ConcurrentHashMap.newKeySet() }
        members += socket
        try {
            sendState(session)
            for (frame in socket.incoming) {
                if (frame !is Frame.Text) continue
                val command = runCatching { StubJson.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                val id = command["id"]?.jsonPrimitive?.contentOrNull
                val stream = streams[session.sessionId]
                when (command["type"]?.jsonPrimitive?.contentOrNull) {
                    "cf_agent_stream_resume_request" ->
                        if (stream == null) {
                            socket.trySend(buildJsonObject { put("type", "cf_agent_stream_resume_none") }.toString())
                        } else {
                            stream.lock.withLock {
                                stream.awaitingAck += socket
                                socket.trySend(buildJsonObject { put("type", "cf_agent_stream_resuming"); put("id", stream.requestId) }.toString())
                            }
                        }
                    "cf_agent_stream_resume_ack" ->
                        if (stream != null && stream.requestId == id) {
                            stream.lock.withLock {
                                for (chunk in stream.sentChunks) socket.trySend(chatFrame(stream.requestId, chunk, replay = true))
                                socket.trySend(buildJsonObject {
                                    put("type", CHAT_RESPONSE); put("id", stream.requestId); put("body", "")
                                    put("done", false); put("replayComplete", true)
                                }.toString())
                                stream.awaitingAck -= socket
                            }
                        }
                    "cf_agent_chat_request_cancel" ->
                        if (stream != null && stream.requestId == id) stream.job?.cancel()
                }
            }
        } finally {
            members -= socket
            streams.values.forEach { it.awaitingAck -= socket }
        }
    }
}

/** Refuses the upgrade with 401 (no or unknown token) or 404 (no such session) before it happens. */
private val StubLiveAuth = createRouteScopedPlugin("StubLiveAuth") {
    onCall { call ->
        val account = call.requireAccount() ?: return@onCall
        val known = synchronized(account) { call.parameters["s"] in account.sessions }
        if (!known) call.respondApiError(HttpStatusCode.NotFound, "session_not_found", "That conversation isn't here.")
    }
}

internal fun Route.stubLiveRoutes(live: StubLiveHub) {
    route("/api/sessions/{s}/live") {
        install(StubLiveAuth)
        webSocket {
            val account = call.bearerToken()?.let { StubSessions.accountFor(it) }?.let(StubState::account) ?: return@webSocket
            val session = synchronized(account) { account.sessions[call.parameters["s"]] } ?: return@webSocket
            live.serve(this, session)
        }
    }
}
