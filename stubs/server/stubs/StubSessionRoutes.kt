// Backend stand-in: the session routes under /api/sessions and /api/session/actions — sessions,
// messages (the reply streams over the live WebSocket, StubLiveSocket.kt), activity, check-ins,
// feedback, uploaded attachments and visual artifacts (bytes kept and served back), editable
// artifacts with revisions, running actions and their saved files, check-ins that wait on an app
// connection or a tool server's sign-in, and views of the assistant's browser (live handoffs).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLQueryComponent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.request.contentType
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.utils.io.toByteArray
import io.ktor.server.request.receiveChannel
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import space.pritezo.app.api.ActivityItemDto
import space.pritezo.app.api.AgentSessionDto
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.CreateAgentSessionRequestDto
import space.pritezo.app.api.CreateAgentSessionResponseDto
import space.pritezo.app.api.CreateSessionAttachmentUploadResponseDto
import space.pritezo.app.api.CreateVisualArtifactUploadResponseDto
import space.pritezo.app.api.DeleteSessionAttachmentResponseDto
import space.pritezo.app.api.DeleteVisualArtifactResponseDto
import space.pritezo.app.api.GetSessionResponseDto
import space.pritezo.app.api.GetVisualArtifactResponseDto
import space.pritezo.app.api.ListAgentSessionsResponseDto
import space.pritezo.app.api.ListSessionActivityResponseDto
import space.pritezo.app.api.ListSessionMessagesResponseDto
import space.pritezo.app.api.ListVisualArtifactsResponseDto
import space.pritezo.app.api.NeedsYouCheckInDto
import space.pritezo.app.api.PendingInteractionDto
import space.pritezo.app.api.PendingInteractionOptionDto
import space.pritezo.app.api.PendingInteractionSnapshotDto
import space.pritezo.app.api.ResolveConnectedAccountRequirementRequestDto
import space.pritezo.app.api.RespondToSessionCheckInResponseDto
import space.pritezo.app.api.SavedFileAccessDto
import space.pritezo.app.api.SendSessionMessageResponseDto
import space.pritezo.app.api.SessionAttachmentDto
import space.pritezo.app.api.SessionMcpSignInLinkResponseDto
import space.pritezo.app.api.StopSessionActionResponseDto
import space.pritezo.app.api.TaskAttachmentRefDto
import space.pritezo.app.api.VideoPlaybackCopyStatusDto
import space.pritezo.app.api.VisualArtifactDto
import space.pritezo.app.api.dto.EditableArtifactDto
import space.pritezo.app.api.dto.EditableArtifactEnvelopeDto
import space.pritezo.app.api.dto.EditableArtifactSummaryDto
import space.pritezo.app.api.dto.ListEditableArtifactsResponseDto
import space.pritezo.app.api.dto.LiveHandoffViewGrantDto
import space.pritezo.app.api.dto.MintLiveHandoffViewResponseDto
import space.pritezo.app.api.dto.SaveEditableArtifactRequestDto
import space.pritezo.app.api.dto.SaveEditableArtifactResponseDto
import space.pritezo.app.api.dto.SubmitMessageFeedbackRequestDto
import space.pritezo.desktop.DesktopConfiguration

private const val DEFAULT_MESSAGE_PAGE = 50
private const val UNTITLED = "New conversation"

internal fun StubSession.toDto(account: StubAccount): AgentSessionDto = AgentSessionDto(
    sessionId = sessionId,
    accountId = account.accountId,
    title = title,
    createdAt = createdAt,
    updatedAt = updatedAt,
    currentActivity = currentActivity,
    needsYouCount = checkIns.values.count { it.status == "open" },
    needsYouAttentionVersion = revision,
    createdVia = createdVia,
    revision = revision,
)

internal fun StubSession.pendingInteractions(): PendingInteractionSnapshotDto {
    val open = checkIns.values.filter { it.status == "open" }
    return PendingInteractionSnapshotDto(
        items = open.map { checkIn ->
            // A check-in that waits on an app connection or a sign-in is listed as that kind.
            val connection = checkIn.requirements.firstNotNullOfOrNull { it.connection }
            val server = checkIn.requirements.firstNotNullOfOrNull { it.mcpSignIn }
            PendingInteractionDto(
                interactionId = checkIn.checkInId,
                kind = if (connection != null) "connection" else if (server != null) "mcp_sign_in" else "question",
                prompt = checkIn.prompt,
                createdAt = checkIn.createdAt,
                options = checkIn.options.map { PendingInteractionOptionDto(it.optionId, it.label, it.description) },
                allowsFreeText = connection == null && server == null,
                providerKey = connection?.providerKey,
                providerLabel = connection?.providerLabel,
                status = checkIn.requirements.firstOrNull { it.connection != null }?.status,
                displayName = server?.displayName,
                origin = server?.origin,
            )
        },
        primaryInteractionId = open.firstOrNull()?.checkInId,
        openCount = open.size,
        attentionVersion = revision,
    )
}

/** A page of items ordered oldest first, cut by `since`/`before` ids and `limit`. */
private fun <T> pageOf(
    items: List<T>,
    idOf: (T) -> String,
    since: String?,
    before: String?,
    limit: Int?,
): Triple<List<T>, String?, String?> {
    var from = 0
    var to = items.size
    since?.let { id -> items.indexOfFirst { idOf(it) == id }.takeIf { it >= 0 }?.let { from = it + 1 } }
    before?.let { id -> items.indexOfFirst { idOf(it) == id }.takeIf { it >= 0 }?.let { to = it } }
    val size = (limit ?: DEFAULT_MESSAGE_PAGE).coerceIn(1, 500)
    val window = if (since != null) {
        // Reading forward: the oldest items after the cursor.
        items.subList(from, minOf(to, from + size))
    } else {
        // Reading backward: the newest items before the cursor.
        items.subList(maxOf(from, to - size), to)
    }
    val firstIndex = if (window.isEmpty()) to else items.indexOf(window.first())
    val lastIndex = if (window.isEmpty()) from - 1 else items.indexOf(window.last())
    val olderCursor = window.firstOrNull()?.takeIf { firstIndex > 0 }?.let(idOf)
    val nextCursor = window.lastOrNull()?.takeIf { lastIndex < items.size - 1 }?.let(idOf)
    return Triple(window.toList(), nextCursor, olderCursor)
}

internal fun StubSession.messagePage(since: String?, before: String?, limit: Int?): ListSessionMessagesResponseDto {
    val (page, next, older) = pageOf(messages, BuddyMessageDto::messageId, since, before, limit)
    return ListSessionMessagesResponseDto(page, next, older)
}

internal fun StubSession.activityPage(since: String?, before: String?, limit: Int?): ListSessionActivityResponseDto {
    val (page, next, older) = pageOf(activity, ActivityItemDto::activityItemId, since, before, limit)
    return ListSessionActivityResponseDto(page, next, older)
}

internal fun StubSession.addActivity(kind: String, label: String, summary: String? = null, turnId: String? = null) {
    activity += ActivityItemDto(
        activityItemId = newStubId("act"),
        sessionId = sessionId,
        at = stubNow(),
        kind = kind,
        label = label,
        summary = summary,
        sourceTurnId = turnId,
    )
}

internal fun StubSession.snapshot(account: StubAccount): GetSessionResponseDto = GetSessionResponseDto(
    session = toDto(account),
    currentActions = actions.values.filter { it.status == "running" },
    pendingInteractions = pendingInteractions(),
    workingTodo = workingTodo,
    liveHandoff = liveHandoff,
    revision = revision,
    messages = messagePage(null, null, DEFAULT_MESSAGE_PAGE),
    activity = activityPage(null, null, DEFAULT_MESSAGE_PAGE),
)

/** The session named by the `{s}` path parameter, or a 404 answer and null. */
private suspend fun ApplicationCall.sessionOf(account: StubAccount): StubSession? {
    val id = parameters["s"].orEmpty()
    val session = synchronized(account) { account.sessions[id] }
    if (session == null) respondApiError(HttpStatusCode.NotFound, "session_not_found", "That conversation isn't here.")
    return session
}

private fun ApplicationCall.limitParameter(): Int? = request.queryParameters["limit"]?.toIntOrNull()

/** Reads an upload's raw body and its `X-Vxbe-*` headers; answers 400 and returns null when they disagree. */
private suspend fun ApplicationCall.receiveUpload(): Pair<ByteArray, Map<String, String?>>? {
    val bytes = receiveChannel().toByteArray()
    val declared = request.headers["X-Vxbe-Byte-Size"]?.toLongOrNull()
    if (declared != null && declared != bytes.size.toLong()) {
        respondApiError(HttpStatusCode.BadRequest, "byte_size_mismatch", "The upload didn't arrive whole.")
        return null
    }
    if (bytes.isEmpty()) {
        respondApiError(HttpStatusCode.BadRequest, "empty_upload", "That file is empty.")
        return null
    }
    val headers = mapOf(
        "sourceKind" to request.headers["X-Vxbe-Source-Kind"],
        "kind" to request.headers["X-Vxbe-Attachment-Kind"],
        "title" to request.headers["X-Vxbe-Title"]?.decodeURLQueryComponent(),
        "mimeType" to (request.contentType().takeIf { it != ContentType.Any }?.withoutParameters()?.toString()
            ?: "application/octet-stream"),
        "width" to request.headers["X-Vxbe-Width-Px"],
        "height" to request.headers["X-Vxbe-Height-Px"],
    )
    return bytes to headers
}

private suspend fun ApplicationCall.respondBlob(blob: StubBlob?) {
    if (blob == null) {
        respondApiError(HttpStatusCode.NotFound, "file_not_found", "That file isn't here.")
    } else {
        respondBytes(blob.bytes, ContentType.parse(blob.mimeType))
    }
}

private fun isImage(mimeType: String) = mimeType.startsWith("image/")
private fun isVideo(mimeType: String) = mimeType.startsWith("video/")

private fun EditableArtifactDto.byteSize(): Long =
    StubJson.encodeToString(EditableArtifactDto.serializer(), this).toByteArray().size.toLong()

internal fun Route.stubSessionRoutes(live: StubLiveHub) {
    route("/api/sessions") {
        get {
            val account = call.requireAccount() ?: return@get
            val sessions = synchronized(account) {
                account.sessions.values.sortedByDescending { java.time.Instant.parse(it.updatedAt) }.map { it.toDto(account) }
            }
            call.respond(ListAgentSessionsResponseDto(sessions))
        }
        post {
            val account = call.requirePaidAccount() ?: return@post
            val request = call.receive<CreateAgentSessionRequestDto>()
            val session = StubSession(
                sessionId = newStubId("ses"),
                title = request.title?.trim()?.ifBlank { null } ?: UNTITLED,
                createdAt = stubNow(),
                createdVia = "desktop",
            )
            val dto = synchronized(account) {
                account.sessions[session.sessionId] = session
                session.addActivity("session_created", "Conversation started")
                session.toDto(account)
            }
            call.respond(HttpStatusCode.Created, CreateAgentSessionResponseDto(dto))
        }
        route("{s}") {
            get {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                call.respond(synchronized(account) { session.snapshot(account) })
            }
            get("messages") {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                val q = call.request.queryParameters
                call.respond(synchronized(account) { session.messagePage(q["since"], q["before"], call.limitParameter()) })
            }
            get("activity") {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                val q = call.request.queryParameters
                call.respond(synchronized(account) { session.activityPage(q["since"], q["before"], call.limitParameter()) })
            }
            post("messages") {
                val account = call.requirePaidAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val body = StubJson.parseToJsonElement(call.receiveText()).jsonObject
                val text = body["text"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                val attachments = body["attachments"]?.jsonArray
                    ?.map { StubJson.decodeFromJsonElement(TaskAttachmentRefDto.serializer(), it) }
                    .orEmpty()
                val attachmentIds = body["attachmentIds"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
                if (text.isEmpty() && attachments.isEmpty() && attachmentIds.isEmpty()) {
                    call.respondApiError(HttpStatusCode.BadRequest, "message_empty", "Write something first.")
                    return@post
                }
                val steer = body["deliveryIntent"]?.jsonPrimitive?.contentOrNull == "steer"
                val idempotencyKey = call.request.headers["Idempotency-Key"]
                val (message, fresh) = synchronized(account) {
                    // A retried send (same Idempotency-Key) answers with the message it made first.
                    idempotencyKey?.let(session.sentByIdempotencyKey::get)
                        ?.let { id -> session.messages.firstOrNull { it.messageId == id } }
                        ?.let { return@synchronized it to false }
                    val turnId = newStubId("turn")
                    val message = BuddyMessageDto(
                        messageId = newStubId("msg"),
                        sessionId = session.sessionId,
                        turnId = turnId,
                        role = "user",
                        text = text,
                        createdAt = stubNow(),
                        source = "typed",
                        attachmentIds = (attachmentIds + attachments.map { it.attachmentId }).distinct(),
                        attachments = attachments,
                        relatedActionId = body["relatedActionId"]?.jsonPrimitive?.contentOrNull,
                    )
                    session.messages += message
                    // An untitled conversation is titled from the first line of the person's first words.
                    if (session.title == UNTITLED && text.isNotEmpty()) {
                        session.title = text.lines().first().trim().let { if (it.length <= 60) it else it.take(60).substringBeforeLast(' ') + "…" }
                    }
                    idempotencyKey?.let { session.sentByIdempotencyKey[it] = message.messageId }
                    session.addActivity("message_received", "You wrote", text.take(120), turnId)
                    session.currentActivity = "Replying"
                    session.touch()
                    message to true
                }
                if (fresh) live.reply(account, session, message, steer)
                val response = synchronized(account) {
                    SendSessionMessageResponseDto(
                        message = message,
                        session = session.toDto(account),
                        currentActions = session.actions.values.filter { it.status == "running" },
                    )
                }
                call.respond(response)
            }
            post("messages/{m}/feedback") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val messageId = call.parameters["m"].orEmpty()
                val request = call.receive<SubmitMessageFeedbackRequestDto>()
                val known = synchronized(account) {
                    session.messages.any { it.messageId == messageId }.also { found ->
                        if (found && request.consentConfirmed) account.messageFeedback += "$messageId:${request.verdict}"
                    }
                }
                if (!known) {
                    call.respondApiError(HttpStatusCode.NotFound, "message_not_found", "That message isn't here.")
                    return@post
                }
                call.respondJson(buildJsonObject { put("recorded", request.consentConfirmed) })
            }
            post("check-ins/{c}/respond") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val body = StubJson.parseToJsonElement(call.receiveText()).jsonObject
                call.answerCheckIn(account, session, call.parameters["c"].orEmpty(), body, live)
            }
            post("connection-requirements/resolve") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val reference = call.receive<ResolveConnectedAccountRequirementRequestDto>().resolutionReference
                val checkIn = synchronized(account) {
                    session.checkIns.values.firstOrNull { checkIn -> checkIn.requirements.any { it.connection?.resolutionReference == reference } }
                }
                call.completeConnection(account, session, checkIn, live)
            }
            post("interactions/{i}/connection-complete") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                call.completeConnection(account, session, synchronized(account) { session.checkIns[call.parameters["i"]] }, live)
            }
            post("check-ins/{c}/mcp-sign-in") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val checkIn = synchronized(account) { session.checkIns[call.parameters["c"]] }
                if (checkIn == null) {
                    call.respondApiError(HttpStatusCode.NotFound, "check_in_not_found", "That question isn't open.")
                    return@post
                }
                val server = checkIn.requirements.firstNotNullOfOrNull { it.mcpSignIn }
                val openBy = Instant.now().plus(10, ChronoUnit.MINUTES)
                call.respond(
                    when {
                        checkIn.status != "open" -> SessionMcpSignInLinkResponseDto(state = "already_handled")
                        server == null -> SessionMcpSignInLinkResponseDto(state = "unavailable")
                        // Opening the page signs in, and the assistant goes on.
                        else -> SessionMcpSignInLinkResponseDto(
                            state = "ready",
                            url = live.pages.signInPage(server.displayName, openBy) {
                                session.finishCheckIn(account, checkIn.checkInId, "I signed in to ${server.displayName}.", live) != null
                            },
                            expiresAt = openBy.toString(),
                        )
                    },
                )
            }
            post("live-handoffs/{h}/view") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val handoff = synchronized(account) {
                    session.liveHandoff?.takeIf { it.handoffId == call.parameters["h"] }?.let { it to session.liveHandoffTitle }
                }
                if (handoff == null) {
                    call.respondApiError(HttpStatusCode.NotFound, "live_handoff_not_found", "That live view has ended.")
                    return@post
                }
                val (projection, title) = handoff
                // Each view gets its own address, which must be opened within two minutes. As the backend
                // does, it is minted on the program's live-handoff origin (development unless
                // vxbe.environment says otherwise); the stand-in runs no remote browser, so nothing serves it.
                val grant = LiveHandoffViewGrantDto(
                    handoffId = projection.handoffId,
                    surface = projection.surface,
                    accessUrl = DesktopConfiguration.load().liveHandoffOrigin +
                        "/live-handoff/v2.${newStubId("grant")}.${newStubId("key")}/${projection.handoffId}",
                    viewUrlMustOpenBy = Instant.now().plus(2, ChronoUnit.MINUTES).toString(),
                    mode = projection.mode,
                    hostname = "127.0.0.1",
                    title = title,
                )
                call.respond(MintLiveHandoffViewResponseDto(projection, grant))
            }
            attachmentRoutes()
            visualArtifactRoutes()
            editableArtifactRoutes()
        }
    }
    route("/api/session/actions/{a}") {
        post("stop") {
            val account = call.requireAccount() ?: return@post
            val actionId = call.parameters["a"].orEmpty()
            val session = synchronized(account) { account.sessions.values.firstOrNull { actionId in it.actions } }
            if (session == null) {
                call.respondApiError(HttpStatusCode.NotFound, "action_not_found", "That work isn't here.")
                return@post
            }
            live.stop(account, session, actionId)
            val action = synchronized(account) { session.actions.getValue(actionId) }
            call.respond(StopSessionActionResponseDto(action))
        }
        get("files/{f}") {
            val account = call.requireAccount() ?: return@get
            val found = call.savedFile(account) ?: return@get
            val (actionId, artifact) = found
            call.respond(
                SavedFileAccessDto(
                    fileId = artifact.artifactId,
                    actionId = actionId,
                    title = artifact.title,
                    mimeType = artifact.mimeType,
                    byteSize = artifact.byteSize,
                    downloadUrl = artifact.downloadPath,
                ),
            )
        }
        get("files/{f}/content") {
            val account = call.requireAccount() ?: return@get
            val (actionId, artifact) = call.savedFile(account) ?: return@get
            val blob = synchronized(account) {
                account.sessions.values.firstNotNullOfOrNull { s -> s.actions[actionId]?.let { s.blobs[artifact.artifactId] } }
            }
            call.respondBlob(blob)
        }
    }
}

private suspend fun ApplicationCall.savedFile(account: StubAccount): Pair<String, space.pritezo.app.api.TaskArtifactDto>? {
    val actionId = parameters["a"].orEmpty()
    val fileId = parameters["f"].orEmpty()
    val artifact = synchronized(account) {
        account.sessions.values.firstNotNullOfOrNull { it.actions[actionId] }?.artifacts?.firstOrNull { it.artifactId == fileId }
    }
    if (artifact == null) {
        respondApiError(HttpStatusCode.NotFound, "file_not_found", "That file isn't here.")
        return null
    }
    return actionId to artifact
}

private suspend fun ApplicationCall.answerCheckIn(
    account: StubAccount,
    session: StubSession,
    checkInId: String,
    body: JsonObject,
    live: StubLiveHub,
) {
    val selected = body["selectedOptionId"]?.jsonPrimitive?.contentOrNull
    val typed = body["message"]?.jsonPrimitive?.contentOrNull?.trim()?.ifBlank { null }
    val exactCount = (body["exactValues"] as? kotlinx.serialization.json.JsonArray)?.size ?: 0
    val checkIn = synchronized(account) { session.checkIns[checkInId] }
    val answer = checkIn?.let { asked ->
        selected?.let { id -> asked.options.firstOrNull { it.optionId == id }?.label }
            ?: typed
            // Exact values stay unread here: the answer only says how many were given.
            ?: "$exactCount value(s) given".takeIf { exactCount > 0 }
    }
    val response = answer?.let { session.finishCheckIn(account, checkInId, it, live) }
    when {
        checkIn == null ->
            respondApiError(HttpStatusCode.NotFound, "check_in_not_found", "That question isn't open.")
        response != null -> respond(response)
        answer == null && checkIn.status == "open" ->
            respondApiError(HttpStatusCode.BadRequest, "answer_missing", "Pick an option or write an answer.")
        else ->
            respondApiError(HttpStatusCode.Conflict, "check_in_closed", "That question was already answered.")
    }
}

/**
 * Closes the open check-in [checkInId] with [answer] as the person's reply (an option, an app now
 * connected, a finished sign-in) and lets the assistant go on; null when it isn't open.
 */
internal fun StubSession.finishCheckIn(
    account: StubAccount,
    checkInId: String,
    answer: String,
    live: StubLiveHub,
): RespondToSessionCheckInResponseDto? {
    val message = synchronized(account) {
        val checkIn = checkIns[checkInId]?.takeIf { it.status == "open" } ?: return null
        checkIns[checkInId] = checkIn.copy(status = "answered", answeredAt = stubNow())
        BuddyMessageDto(
            messageId = newStubId("msg"),
            sessionId = sessionId,
            turnId = newStubId("turn"),
            role = "user",
            text = answer,
            createdAt = stubNow(),
            source = "check_in",
        ).also {
            messages += it
            addActivity("check_in_answered", "You answered", answer.take(120))
            touch()
        }
    }
    live.reply(account, this, message, steer = false)
    return synchronized(account) { checkInResponse(account, checkIns.getValue(checkInId)) }
}

/** Call inside `synchronized(account)`. */
private fun StubSession.checkInResponse(account: StubAccount, checkIn: NeedsYouCheckInDto) = RespondToSessionCheckInResponseDto(
    session = toDto(account),
    checkIn = checkIn,
    currentActions = actions.values.filter { it.status == "running" },
    pendingInteractions = pendingInteractions(),
    revision = revision,
)

/**
 * Lets a check-in that waits on an app connection go on once the account has that app connected.
 * One already closed answers as it stands, so a retried call makes no second reply.
 */
private suspend fun ApplicationCall.completeConnection(
    account: StubAccount,
    session: StubSession,
    checkIn: NeedsYouCheckInDto?,
    live: StubLiveHub,
) {
    val needed = checkIn?.requirements?.firstNotNullOfOrNull { it.connection }
    val connected = needed != null && synchronized(account) {
        account.connectedAccounts.values.any { it.serviceKey == needed.providerKey && it.status == "connected" }
    }
    when {
        checkIn == null || needed == null ->
            respondApiError(HttpStatusCode.NotFound, "requirement_not_found", "Nothing is waiting on that connection.")
        checkIn.status == "open" && !connected ->
            respondApiError(HttpStatusCode.Conflict, "connection_missing", "Connect ${needed.providerLabel} first.")
        else -> respond(
            session.finishCheckIn(account, checkIn.checkInId, "I connected ${needed.providerLabel}.", live)
                ?: synchronized(account) { session.checkInResponse(account, session.checkIns.getValue(checkIn.checkInId)) },
        )
    }
}

private fun Route.attachmentRoutes() {
    route("attachments") {
        post("uploads") {
            val account = call.requireAccount() ?: return@post
            val session = call.sessionOf(account) ?: return@post
            val (bytes, headers) = call.receiveUpload() ?: return@post
            val mimeType = headers.getValue("mimeType")!!
            val dto = SessionAttachmentDto(
                sessionAttachmentId = newStubId("att"),
                sessionId = session.sessionId,
                sourceKind = headers["sourceKind"] ?: "file",
                kind = headers["kind"] ?: if (isImage(mimeType)) "image" else "file",
                title = headers["title"] ?: "Attachment",
                mimeType = mimeType,
                byteSize = bytes.size.toLong(),
                status = "ready",
                createdAt = stubNow(),
            )
            synchronized(account) {
                session.attachments[dto.sessionAttachmentId] = dto
                session.blobs[dto.sessionAttachmentId] = StubBlob(bytes, mimeType, dto.title)
                session.addActivity("attachment_added", "File added", dto.title)
                session.touch()
            }
            call.respond(HttpStatusCode.Created, CreateSessionAttachmentUploadResponseDto(dto))
        }
        route("{id}") {
            get("content") {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                call.respondBlob(synchronized(account) { session.blobs[call.parameters["id"]]?.takeIf { call.parameters["id"] in session.attachments } })
            }
            get("display") {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                call.respondBlob(synchronized(account) {
                    session.blobs[call.parameters["id"]]?.takeIf { call.parameters["id"] in session.attachments && isImage(it.mimeType) }
                })
            }
            post("playback-copy") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val blob = synchronized(account) { session.blobs[call.parameters["id"]]?.takeIf { call.parameters["id"] in session.attachments } }
                call.respondPlaybackStatus(blob)
            }
            get("playback-copy") {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                call.respondBlob(synchronized(account) {
                    session.blobs[call.parameters["id"]]?.takeIf { call.parameters["id"] in session.attachments && isVideo(it.mimeType) }
                })
            }
            delete {
                val account = call.requireAccount() ?: return@delete
                val session = call.sessionOf(account) ?: return@delete
                val id = call.parameters["id"].orEmpty()
                val removed = synchronized(account) {
                    session.attachments.remove(id)?.also {
                        session.blobs.remove(id)
                        session.touch()
                    }
                }
                if (removed == null) {
                    call.respondApiError(HttpStatusCode.NotFound, "attachment_not_found", "That file isn't here.")
                } else {
                    call.respond(DeleteSessionAttachmentResponseDto(attachmentId = id, deletionStatus = "deleted"))
                }
            }
        }
    }
}

private suspend fun ApplicationCall.respondPlaybackStatus(blob: StubBlob?) {
    when {
        blob == null -> respondApiError(HttpStatusCode.NotFound, "file_not_found", "That file isn't here.")
        !isVideo(blob.mimeType) -> respondApiError(HttpStatusCode.UnprocessableEntity, "not_a_video", "That file isn't a video.")
        // The stand-in plays back the uploaded bytes as they are.
        else -> respond(VideoPlaybackCopyStatusDto(state = "ready", byteSize = blob.bytes.size.toLong()))
    }
}

private fun Route.visualArtifactRoutes() {
    route("visual-artifacts") {
        post("uploads") {
            val account = call.requireAccount() ?: return@post
            val session = call.sessionOf(account) ?: return@post
            val (bytes, headers) = call.receiveUpload() ?: return@post
            val mimeType = headers.getValue("mimeType")!!
            if (!isImage(mimeType) && !isVideo(mimeType)) {
                call.respondApiError(HttpStatusCode.UnprocessableEntity, "not_visual", "Only pictures and videos can be added here.")
                return@post
            }
            val id = newStubId("vis")
            val dto = VisualArtifactDto(
                visualArtifactId = id,
                sessionId = session.sessionId,
                title = headers["title"] ?: if (isVideo(mimeType)) "Video" else "Picture",
                mimeType = mimeType,
                byteSize = bytes.size.toLong(),
                widthPx = headers["width"]?.toIntOrNull(),
                heightPx = headers["height"]?.toIntOrNull(),
                previewPath = "/api/sessions/${session.sessionId}/visual-artifacts/$id/preview",
                safetyStatus = "cleared",
                createdAt = stubNow(),
            )
            synchronized(account) {
                session.visualArtifacts[id] = dto
                session.blobs[id] = StubBlob(bytes, mimeType, dto.title)
                session.addActivity("visual_added", "Picture added", dto.title)
                session.touch()
            }
            call.respond(HttpStatusCode.Created, CreateVisualArtifactUploadResponseDto(dto))
        }
        get {
            val account = call.requireAccount() ?: return@get
            val session = call.sessionOf(account) ?: return@get
            val limit = call.limitParameter()?.coerceIn(1, 200) ?: 50
            val cursor = call.request.queryParameters["cursor"]
            val page = synchronized(account) {
                // Newest first; the cursor is the id of the last item of the previous page.
                val all = session.visualArtifacts.values.reversed()
                val start = cursor?.let { c -> all.indexOfFirst { it.visualArtifactId == c } + 1 } ?: 0
                val items = all.drop(start).take(limit)
                ListVisualArtifactsResponseDto(items, items.lastOrNull()?.visualArtifactId?.takeIf { start + items.size < all.size })
            }
            call.respond(page)
        }
        route("{v}") {
            get {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                val dto = synchronized(account) { session.visualArtifacts[call.parameters["v"]] }
                if (dto == null) {
                    call.respondApiError(HttpStatusCode.NotFound, "visual_not_found", "That picture isn't here.")
                } else {
                    call.respond(GetVisualArtifactResponseDto(dto))
                }
            }
            for (suffix in listOf("content", "preview", "display")) {
                get(suffix) {
                    val account = call.requireAccount() ?: return@get
                    val session = call.sessionOf(account) ?: return@get
                    val v = call.parameters["v"]
                    call.respondBlob(synchronized(account) {
                        session.blobs[v]?.takeIf { v in session.visualArtifacts && (suffix == "content" || isImage(it.mimeType)) }
                    })
                }
            }
            post("playback-copy") {
                val account = call.requireAccount() ?: return@post
                val session = call.sessionOf(account) ?: return@post
                val v = call.parameters["v"]
                call.respondPlaybackStatus(synchronized(account) { session.blobs[v]?.takeIf { v in session.visualArtifacts } })
            }
            get("playback-copy") {
                val account = call.requireAccount() ?: return@get
                val session = call.sessionOf(account) ?: return@get
                val v = call.parameters["v"]
                call.respondBlob(synchronized(account) {
                    session.blobs[v]?.takeIf { v in session.visualArtifacts && isVideo(it.mimeType) }
                })
            }
            delete {
                val account = call.requireAccount() ?: return@delete
                val session = call.sessionOf(account) ?: return@delete
                val v = call.parameters["v"].orEmpty()
                val removed = synchronized(account) {
                    session.visualArtifacts.remove(v)?.also {
                        session.blobs.remove(v)
                        session.touch()
                    }
                }
                if (removed == null) {
                    call.respondApiError(HttpStatusCode.NotFound, "visual_not_found", "That picture isn't here.")
                } else {
                    call.respond(DeleteVisualArtifactResponseDto(artifactId = v, deletionStatus = "deleted"))
                }
            }
        }
    }
}

private fun Route.editableArtifactRoutes() {
    get("artifacts/editable") {
        val account = call.requireAccount() ?: return@get
        val session = call.sessionOf(account) ?: return@get
        val summaries = synchronized(account) {
            session.editables.values.map {
                EditableArtifactSummaryDto(
                    artifactId = it.artifact.artifactId,
                    artifactFormat = it.artifact.artifactFormat,
                    byteSize = it.artifact.byteSize(),
                    updatedAt = it.artifact.updatedAt,
                    title = it.artifact.title,
                )
            }
        }
        call.respond(ListEditableArtifactsResponseDto(summaries))
    }
    route("artifacts/{id}/editable") {
        get {
            val account = call.requireAccount() ?: return@get
            val session = call.sessionOf(account) ?: return@get
            val editable = synchronized(account) { session.editables[call.parameters["id"]]?.envelope() }
            if (editable == null) {
                call.respondApiError(HttpStatusCode.NotFound, "artifact_not_found", "That document isn't here.")
            } else {
                call.respond(editable)
            }
        }
        put {
            val account = call.requireAccount() ?: return@put
            val session = call.sessionOf(account) ?: return@put
            val id = call.parameters["id"].orEmpty()
            val request = call.receive<SaveEditableArtifactRequestDto>()
            if (request.artifact.artifactId != id || request.artifact.artifactFormat != "document_block_v1") {
                call.respondApiError(HttpStatusCode.BadRequest, "artifact_invalid", "That document can't be saved.")
                return@put
            }
            // The base revision (If-Match or the body's baseRevision) must name the current one;
            // a new document must name none. Otherwise the answer is "stale" with the current copy.
            val base = call.ifMatchRevision() ?: request.baseRevision
            val response = synchronized(account) {
                val existing = session.editables[id]
                if ((existing == null && base != null) || (existing != null && base != existing.revision.toString())) {
                    return@synchronized if (existing == null) null else
                        SaveEditableArtifactResponseDto(status = "stale", current = existing.envelope())
                }
                val now = stubNow()
                val artifact = EditableArtifactDto(
                    artifactId = id,
                    artifactFormat = request.artifact.artifactFormat,
                    title = request.artifact.title,
                    blocks = request.artifact.blocks,
                    lastEditedBy = "person",
                    updatedAt = now,
                )
                val saved = existing?.apply {
                    this.artifact = artifact
                    revision += 1
                } ?: StubEditable(artifact, 1).also { session.editables[id] = it }
                session.addActivity("document_saved", "Document saved", artifact.title)
                session.touch()
                SaveEditableArtifactResponseDto(status = "saved", revision = saved.revision.toString(), updatedAt = now)
            }
            if (response == null) {
                call.respondApiError(HttpStatusCode.NotFound, "artifact_not_found", "That document isn't here.")
            } else {
                call.respond(response)
            }
        }
        delete {
            val account = call.requireAccount() ?: return@delete
            val session = call.sessionOf(account) ?: return@delete
            val removed = synchronized(account) {
                session.editables.remove(call.parameters["id"])?.also { session.touch() }
            }
            if (removed == null) {
                call.respondApiError(HttpStatusCode.NotFound, "artifact_not_found", "That document isn't here.")
            } else {
                call.respondJson(buildJsonObject { put("deleted", true) })
            }
        }
    }
}

internal fun StubEditable.envelope() = EditableArtifactEnvelopeDto(artifact = artifact, revision = revision.toString())
