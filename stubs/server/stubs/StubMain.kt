// Backend stand-in server: a small working replacement, on loopback, of the program's HTTP API
// (/api/...), of the live WebSocket per session (/api/sessions/{id}/live), of the sign-in service
// (auth's SignInStub.kt), of the https pages the assistant's links open (StubPages.kt), of the web
// setup page (http://localhost:8788/subscribe/welcome, StubAccountRoutes.kt) and of the update server
// (HTTPS, StubUpdateServer.kt). Start:
// `mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dmain.class=stubs.StubMainKt` (the pom
// names the main class through `main.class`); stop with Ctrl+C. The API port comes from
// -Dvxbe.stub.port or VXBE_STUB_PORT (default 8790), the update server's from -Dvxbe.stub.update.port
// or VXBE_STUB_UPDATE_PORT (default: the API port + 1), the setup page's from -Dvxbe.stub.setup.port or
// VXBE_STUB_SETUP_PORT (default 8788, the port of the program's development setup address).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.time.Duration.Companion.seconds

internal val StubJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** A running stand-in: the API port, the update server, the https pages, the setup page, and how to stop them. */
class StubServerHandle internal constructor(
    private val server: EmbeddedServer<*, *>,
    val port: Int,
    val updates: StubUpdateServer?,
    val pages: StubPages,
    private val setup: EmbeddedServer<*, *>?,
) {
    /** The API base URL the program's clients take. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** `http://localhost:<port>` of the web setup page; null when none was started. */
    val setupOrigin: String? = setup?.let { "http://localhost:" + runBlocking { it.engine.resolvedConnectors().first().port } }

    fun stop() {
        updates?.stop()
        pages.stop()
        setup?.stop(gracePeriodMillis = 100, timeoutMillis = 2_000)
        server.stop(gracePeriodMillis = 100, timeoutMillis = 2_000)
    }
}

/**
 * Starts the stand-in in this process on 127.0.0.1:[port] (0 picks a free port). The update
 * server starts on [updatePort] and the web setup page on [setupPort] (0 picks a free port, null
 * starts none).
 */
fun startStubServer(port: Int = 0, updatePort: Int? = null, setupPort: Int? = null): StubServerHandle {
    val pages = StubPages()
    val server = embeddedServer(CIO, host = "127.0.0.1", port = port) { stubModule(pages) }
    server.start(wait = false)
    val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
    val updates = updatePort?.let { StubUpdateServer.start(it) }
    val setup = setupPort?.let { embeddedServer(CIO, host = "127.0.0.1", port = it) { routing { stubWebSetupRoutes() } } }
    setup?.start(wait = false)
    return StubServerHandle(server, actualPort, updates, pages, setup)
}

fun main() {
    val port = (System.getProperty("vxbe.stub.port") ?: System.getenv("VXBE_STUB_PORT"))?.toIntOrNull() ?: 8790
    val updatePort = (System.getProperty("vxbe.stub.update.port") ?: System.getenv("VXBE_STUB_UPDATE_PORT"))
        ?.toIntOrNull() ?: if (port == 0) 0 else port + 1
    val setupPort = (System.getProperty("vxbe.stub.setup.port") ?: System.getenv("VXBE_STUB_SETUP_PORT"))?.toIntOrNull() ?: 8788
    val handle = startStubServer(port, updatePort, setupPort)
    println("VXBE backend stand-in listening on ${handle.baseUrl}")
    println("Web setup page: ${handle.setupOrigin}/subscribe/welcome")
    handle.updates?.printSettings()
    println("Sign-in pages: ${handle.pages.origin} (trust store ${handle.pages.trustStore}, password ${handle.pages.trustStorePassword})")
    Runtime.getRuntime().addShutdownHook(Thread { handle.stop() })
    Thread.currentThread().join()
}

internal fun Application.stubModule(pages: StubPages) {
    install(WebSockets) {
        pingPeriod = 20.seconds
    }
    install(ContentNegotiation) {
        json(StubJson)
    }
    val live = StubLiveHub(this, pages)
    routing {
        installSignIn()
        stubAccountRoutes()
        stubSessionRoutes(live)
        stubLiveRoutes(live)
    }
}

/** Answers with the `ApiErrorResponseDto` shape `{"error":{"code","message"}}`. */
internal suspend fun ApplicationCall.respondApiError(status: HttpStatusCode, code: String, message: String) {
    val body = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
            request.headers["X-Client-Request-Id"]?.let { put("requestId", it) }
        }
    }
    respondText(body.toString(), ContentType.Application.Json, status)
}

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) {
    respondText(body.toString(), ContentType.Application.Json, status)
}

/** The bearer token of this call, if it carries one. */
internal fun ApplicationCall.bearerToken(): String? =
    request.headers[HttpHeaders.Authorization]
        ?.takeIf { it.startsWith("Bearer ") }
        ?.removePrefix("Bearer ")
        ?.trim()
        ?.ifBlank { null }

/**
 * The account the call's bearer token belongs to, checked against the sign-in stand-in's
 * sessions; answers 401 and returns null when the token is missing or unknown.
 */
internal suspend fun ApplicationCall.requireAccount(): StubAccount? {
    val accountId = bearerToken()?.let { StubSessions.accountFor(it) }
    if (accountId == null) {
        respondApiError(HttpStatusCode.Unauthorized, "unauthorized", "Sign in again to continue.")
        return null
    }
    return StubState.account(accountId)
}

/**
 * [requireAccount] for the assistant's own work (new conversations, messages): an unpaid account
 * gets 403 `upgrade_required`, as billing gates it.
 */
internal suspend fun ApplicationCall.requirePaidAccount(): StubAccount? {
    val account = requireAccount() ?: return null
    if (!account.paid) {
        respondApiError(HttpStatusCode.Forbidden, "upgrade_required", "Subscribe to talk with Buddy.")
        return null
    }
    return account
}

/** The revision an `If-Match` header names, without its quotes; null when absent. */
internal fun ApplicationCall.ifMatchRevision(): String? =
    request.headers[HttpHeaders.IfMatch]?.trim()?.removePrefix("W/")?.removeSurrounding("\"")
