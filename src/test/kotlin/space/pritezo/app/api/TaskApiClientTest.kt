package space.pritezo.app.api

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.api.dto.EditableArtifactContentDto
import space.pritezo.app.api.dto.SaveEditableArtifactRequestDto
import space.pritezo.app.telemetry.ProductTelemetryApiClient
import space.pritezo.app.telemetry.ProductTelemetryBatchDto
import space.pritezo.app.telemetry.ProductTelemetryEventDto
import space.pritezo.app.telemetry.ProductTelemetryPayloadDto
import space.pritezo.desktop.DesktopAuthState
import stubs.StubSessions
import stubs.StubState

/** The backend API through the program's TaskApiClient against the backend and sign-in stand-ins. */
class TaskApiClientTest {
    companion object {
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    /** Polls [read] until it gives a non-null value (the stand-in's reply does its work a moment after the send). */
    private suspend fun <T : Any> eventually(read: suspend () -> T?): T = withTimeout(10.seconds) {
        // Polls every 50 ms. If read still gives null after 10 seconds, withTimeout throws and the
        // test fails.
        var value = read()
        while (value == null) {
            delay(50)
            value = read()
        }
        value
    }

    @Test
    fun `one call of each API family decodes the stand-in's replies`(): Unit = runBlocking {
        // Chosen here rather than by signIn's default, so getMe's account id can be compared with
        // it.
        val accountId = "acct-${UUID.randomUUID()}"
        val auth = stub.signIn(accountId)
        val api = stub.api(auth)

        // Account and billing: unpaid until test code switches the stand-in to paid.
        assertEquals(accountId, api.getMe().account.accountId)
        assertFalse(api.getEntitlement().entitlement.buddyAccess)
        StubState.paidAccounts += accountId
        assertTrue(api.getEntitlement().entitlement.buddyAccess)

        // Sessions and messages; the stand-in's reply remembers, schedules and writes.
        val sessionId = api.createAgentSession("Plans").session.sessionId
        assertTrue(api.listAgentSessions().sessions.any { it.sessionId == sessionId })
        val sent = api.sendSessionMessage(SendSessionMessageRequestDto(sessionId = sessionId, text = "remember I like tea"))
        assertEquals("remember I like tea", sent.message.text)
        assertTrue(api.listSessionMessages(sessionId).messages.any { it.messageId == sent.message.messageId })
        api.sendSessionMessage(SendSessionMessageRequestDto(sessionId = sessionId, text = "remind me call the bank"))
        api.sendSessionMessage(SendSessionMessageRequestDto(sessionId = sessionId, text = "write Trip notes"))

        // Memory.
        val memory = eventually { api.listMemories().items.firstOrNull { it.summary == "I like tea" } }
        // The correction passes the revision of the listed entry. The next line checks that it
        // replaced the summary and did not add a second one.
        assertEquals(memory.entryId, api.correctMemory(memory.entryId, memory.expectedRevisionId, "I like green tea").entryId)
        assertEquals(listOf("I like green tea"), api.listMemories().items.map { it.summary })

        // Scheduled tasks.
        val task = eventually { api.listScheduledTasks().tasks.firstOrNull { it.title == "call the bank" } }
        // Pausing needs both the session id and the task id taken from the listing.
        val paused = api.controlScheduledTask(sessionId, task.scheduledTaskId, ScheduledTaskControlRequestDto(action = "pause"))
        assertEquals("paused", paused.task.status)

        // Editable artifacts: read, then save on the revision read.
        val summary = eventually { api.listEditableArtifacts(sessionId).artifacts.firstOrNull() }
        val document = api.getEditableArtifact(sessionId, summary.artifactId)
        assertEquals("Trip notes", document.artifact.title)
        // Saves against the revision just read, changing only the title to "Trip" and keeping the
        // same format and blocks.
        val saved = api.saveEditableArtifact(
            sessionId,
            summary.artifactId,
            SaveEditableArtifactRequestDto(
                EditableArtifactContentDto(summary.artifactId, document.artifact.artifactFormat, "Trip", document.artifact.blocks),
                baseRevision = document.revision,
            ),
        )
        assertEquals("saved", saved.status)
        assertEquals("Trip", api.getEditableArtifact(sessionId, summary.artifactId).artifact.title)

        // Attachments: upload, then the same bytes come back.
        val bytes = "quarterly numbers".toByteArray()
        // The upload request names the session, a file name, a MIME type and an idempotency key,
        // and the body carries the raw bytes.
        val upload = api.uploadSessionAttachment(
            sessionId,
            CreateSessionAttachmentUploadRequestDto(sessionId, "file", "file", "numbers.txt", "text/plain", idempotencyKey = "up-1"),
            ByteArrayVisualArtifactUploadBody(bytes),
        )
        assertEquals(bytes.size.toLong(), upload.attachment.byteSize)
        val content = java.io.ByteArrayOutputStream()
        // The callback gets a buffer and a count, and only the first size bytes are valid, so only
        // those are written.
        api.streamSessionAttachmentContent(sessionId, upload.attachment.sessionAttachmentId) { chunk, size -> content.write(chunk, 0, size) }
        assertContentEquals(bytes, content.toByteArray())

        // Skills: search the catalog, import, listed.
        val candidate = api.searchAccountSkillCatalog("spreadsheet").skills.single()
        assertEquals("created", api.importAccountSkill(SkillImportRequestDto(candidate.importReference), null).status)
        assertTrue(api.listAccountSkills(null, null, null).skills.any { it.sourceUrl == candidate.sourceUrl })

        // Connected accounts: start, grant in the "browser", confirm, listed.
        val provider = api.listConnectedAccountProviders().providers.first()
        val started = api.startConnectedAccountConnection(StartConnectedAccountConnectionRequestDto(provider.providerKey))
        val consent = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(started.userAuthorization!!.authorizationUrl!!)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        assertEquals(200, consent.statusCode())
        // Confirming only after the grant lets the listing below show exactly this provider.
        api.confirmConnectedAccountConnection(ConfirmConnectedAccountConnectionRequestDto(started.flow.flowId, provider.providerKey))
        assertEquals(listOf(provider.providerKey), api.listConnectedAccounts().connectedAccounts.map { it.serviceKey })

        // Preferences: a guarded write on the current revision is saved.
        val preferences = api.getCapabilityPreferences().capabilityPreferences
        // The revision goes along as the If-Match guard; a current revision gives Saved.
        val update = api.updateCapabilityPreferences(
            UpdateCapabilityPreferencesRequestDto(preferences.copy(emailNoticeLevel = "always")),
            preferences.revision,
        )
        // assertIs both checks the result type and casts it, so the saved value can be read.
        assertEquals("always", assertIs<VersionedWriteResult.Saved<UpdateCapabilityPreferencesResponseDto>>(update).value.capabilityPreferences.emailNoticeLevel)

        // Telemetry: the batch is accepted (submit throws otherwise).
        ProductTelemetryApiClient(stub.baseUrl, auth, stub.httpClient).submit(
            ProductTelemetryBatchDto(
                batchId = UUID.randomUUID().toString(),
                events = listOf(
                    ProductTelemetryEventDto(
                        eventId = UUID.randomUUID().toString(),
                        sessionId = sessionId,
                        occurredAt = java.time.Instant.now().toString(),
                        appVersion = "test",
                        payload = ProductTelemetryPayloadDto(stage = "record", outcome = "ok"),
                    ),
                ),
            ),
        )
    }

    @Test
    fun `a stale revision is changed elsewhere and a refused token ends the session`(): Unit = runBlocking {
        val auth = stub.signIn()
        val api = stub.api(auth)

        // If-Match on an old revision: 412 with the current copy.
        val preferences = api.getCapabilityPreferences().capabilityPreferences
        // The first write uses the current revision and succeeds, which moves the server's
        // revision. The identical second write therefore carries a stale one.
        api.updateCapabilityPreferences(UpdateCapabilityPreferencesRequestDto(preferences), preferences.revision)
        val stale = api.updateCapabilityPreferences(UpdateCapabilityPreferencesRequestDto(preferences), preferences.revision)
        val current = assertIs<VersionedWriteResult.ChangedElsewhere<GetCapabilityPreferencesResponseDto>>(stale).current
        assertTrue(current.capabilityPreferences.revision != preferences.revision)

        // The session ends at the sign-in service: the API refuses the cached token (401), the
        // controller drops it, the next mint is refused, so it signs out and calls need a sign-in.
        StubSessions.endSession((auth.state.value as DesktopAuthState.SignedIn).sessionId)
        // The first call after the session ends gets a 401 for the cached token and surfaces as
        // AuthRequired.
        assertFailsWith<ApiError.AuthRequired> { api.getMe() }
        // The controller can no longer mint a token, so the next call fails before any request
        // with NeedsSignInException.
        assertFailsWith<NeedsSignInException> { api.listAgentSessions() }
        assertIs<DesktopAuthState.SignedOut>(auth.state.value)
    }

    @Test
    fun `requests carry the bearer, request id, idempotency key and If-Match the executor sets`(): Unit = runBlocking {
        val auth = stub.signIn()
        val seen = mutableListOf<HttpRequestData>()
        // Answers by method: GET gets an account, POST gets a 429 rate_limited error, and anything
        // else (the PATCH) gets revision 8.
        val engine = MockEngine { request ->
            seen += request
            val json = headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            when (request.method) {
                HttpMethod.Get -> respond("""{"account":{"accountId":"a-1"}}""", HttpStatusCode.OK, json)
                HttpMethod.Post -> respond("""{"error":{"code":"rate_limited","message":"Slow down"}}""", HttpStatusCode.TooManyRequests, json)
                else -> respond("""{"capabilityPreferences":{"revision":"8"}}""", HttpStatusCode.OK, json)
            }
        }
        val mocked = io.ktor.client.HttpClient(engine) {
            // With expectSuccess off, Ktor does not throw on the 429, so the client's own error
            // mapping handles it.
            expectSuccess = false
            install(ContentNegotiation) { json(VxbeClientJson.json) }
        }
        // The mock engine answers every request, so this base URL is never contacted.
        val api = TaskApiClient("https://api.test/", auth, mocked)

        assertEquals("a-1", api.getMe().account.accountId)
        // A 429 with code rate_limited maps to LimitReached and carries the server's message.
        val refused = assertFailsWith<ApiError.LimitReached> {
            api.sendSessionMessage(SendSessionMessageRequestDto(sessionId = "s/1", text = "hi"), idempotencyKey = "key-1")
        }
        assertEquals("Slow down", refused.message)
        val saved = api.updateCapabilityPreferences(UpdateCapabilityPreferencesRequestDto(CapabilityPreferencesDto()), "7")
        assertEquals("8", assertIs<VersionedWriteResult.Saved<UpdateCapabilityPreferencesResponseDto>>(saved).value.capabilityPreferences.revision)

        // The destructuring needs at least three recorded requests, and they come in call order:
        // GET, POST, PATCH.
        val (get, post, patch) = seen
        // The token is read after the calls, so matching it in every header shows that all three
        // used the same cached token.
        val token = auth.currentToken()
        seen.forEach { request ->
            assertEquals("Bearer $token", request.headers[HttpHeaders.Authorization])
            assertEquals("desktop", request.headers["X-Agent-Client-Platform"])
        }
        // Each request has its own non-blank request id, so three calls give three distinct ids.
        assertEquals(3, seen.map { it.headers["X-Client-Request-Id"] }.filterNot { it.isNullOrBlank() }.distinct().size)
        assertEquals("/api/me", get.url.encodedPath)
        assertEquals(null, get.headers["Idempotency-Key"])
        // "s/1" is encoded as s%2F1, so the slash stays inside one path segment.
        assertEquals("/api/sessions/s%2F1/messages", post.url.encodedPath)
        assertEquals("key-1", post.headers["Idempotency-Key"])
        // The JSON body is decoded to check that its clientContext repeats the request id sent in
        // the header.
        val sentContext = VxbeClientJson.json.decodeFromString(SendSessionMessageRequestDto.serializer(), (post.body as TextContent).text).clientContext
        assertEquals(post.headers["X-Client-Request-Id"], sentContext?.clientRequestId)
        assertEquals(HttpMethod.Patch, patch.method)
        // If-Match carries the revision "7" quoted as an entity tag.
        assertEquals("\"7\"", patch.headers[HttpHeaders.IfMatch])
        // The guarded write gets an idempotency key even though the caller passed none.
        assertFalse(patch.headers["Idempotency-Key"].isNullOrBlank())
    }
}
