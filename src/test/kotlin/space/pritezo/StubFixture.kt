package space.pritezo

import io.ktor.client.HttpClient
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import space.pritezo.app.api.TaskApiClient
import space.pritezo.app.data.TaskRepository
import space.pritezo.desktop.DesktopAppData
import space.pritezo.desktop.DesktopAuthDiagnosticsLog
import space.pritezo.desktop.DesktopAuthState
import space.pritezo.desktop.DesktopClerkAuthController
import space.pritezo.desktop.DesktopConfiguration
import space.pritezo.desktop.DesktopTaskRepositoryFactory
import space.pritezo.desktop.WindowsDpapiCredentialStore
import space.pritezo.desktop.createDesktopHttpClient
import space.pritezo.desktop.desktopHttpUserAgent
import stubs.StubServerHandle
import stubs.startStubServer

/**
 * The backend and sign-in stand-ins (stubs/server) started in this process on a free loopback
 * port, with the program's settings pointed at them and a way to sign in through the program's own
 * [DesktopClerkAuthController] (its browser is a plain HTTP GET that follows the authorize
 * redirect to the controller's loopback callback).
 *
 * Use one per test class: `companion object { private val stub = StubFixture(); @JvmStatic @AfterAll fun
 * stop() = stub.close() }`. The stand-in's state is one per JVM, so each [signIn] defaults to a
 * fresh account id. The data root (`vxbe.data.dir`, read once per JVM by [DesktopAppData]) is one
 * temp folder for the whole run; [repository] empties its `client-retry/` folder first.
 * (A test written `= runBlocking { … }` must declare `: Unit`, or JUnit skips it without a word.)
 */
internal class StubFixture : AutoCloseable {
    var server: StubServerHandle = startStubServer(0, setupPort = 0)
        private set
    val baseUrl: String = server.baseUrl

    /** Signed-in work runs here, as on the window's scope in the program. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The shared client as `MainKt` builds it. */
    val httpClient: HttpClient = createDesktopHttpClient(desktopHttpUserAgent("test"))

    /** A fresh preferences node, so the real DPAPI store starts empty each run. */
    private val preferencesRoot: Preferences = Preferences.userRoot().node("space/pritezo/test/${UUID.randomUUID()}")

    val configuration: DesktopConfiguration

    init {
        System.setProperty("vxbe.api.base.url", baseUrl)
        System.setProperty("vxbe.signin.frontend.url", baseUrl)
        System.setProperty("vxbe.signin.issuer", baseUrl)
        System.setProperty("vxbe.signin.client.id", stubs.StubSessions.oauthClientId)
        synchronized(StubFixture::class.java) {
            if (System.getProperty("vxbe.data.dir").isNullOrBlank()) {
                System.setProperty("vxbe.data.dir", Files.createTempDirectory("vxbe-test-data").toString())
            }
        }
        configuration = DesktopConfiguration.load()
    }

    val dataDir: Path get() = DesktopAppData.root

    /**
     * A controller built as the window builds it, signed in through the browser step as
     * [accountId]; the controller is the API's `AuthTokenProvider`.
     */
    fun signIn(accountId: String = "acct-${UUID.randomUUID()}"): DesktopClerkAuthController {
        val controller = DesktopClerkAuthController(
            configuration,
            scope,
            httpClient,
            diagnosticsLog = DesktopAuthDiagnosticsLog(dataDir.resolve("auth-diagnostics.log"), configuration.appVersion),
            onSignedOut = {},
            credentialStore = WindowsDpapiCredentialStore(configuration.environment, preferencesRoot.node(accountId)),
            openBrowser = { url -> runCatching { browse("$url&login_hint=${java.net.URLEncoder.encode(accountId, Charsets.UTF_8)}") } },
        )
        runBlocking {
            withTimeout(15.seconds) {
                controller.initialize()
                controller.signInWithBrowser()
                controller.state.first { it is DesktopAuthState.SignedIn }
            }
        }
        return controller
    }

    /** The API client as `DesktopSignedInRuntimeFactory` builds it. */
    fun api(auth: DesktopClerkAuthController, http: HttpClient = httpClient): TaskApiClient = TaskApiClient(configuration.apiBaseUrl.orEmpty(), auth, http)

    /** The repository as `DesktopSignedInRuntimeFactory` builds it (live frames presented at once). */
    fun repository(api: TaskApiClient): TaskRepository {
        DesktopAppData.retryRoot.toFile().deleteRecursively()
        return DesktopTaskRepositoryFactory.create(
            api = api,
            scheduleLivePresentationFrame = { present -> present() },
            sessionReadDispatcher = Dispatchers.Default,
        )
    }

    /** Runs [block] while the stand-in is down (calls meet a refused connection), then starts it again on its port. */
    suspend fun <T> whileStopped(block: suspend () -> T): T {
        server.stop()
        try {
            return block()
        } finally {
            server = startStubServer(server.port, setupPort = 0)
        }
    }

    /** A browser that follows the authorize redirect to the loopback callback; the page must load. */
    private fun browse(url: String) {
        val client = java.net.http.HttpClient.newBuilder()
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .connectTimeout(java.time.Duration.ofSeconds(5))
            .build()
        val request = HttpRequest.newBuilder(URI(url)).timeout(java.time.Duration.ofSeconds(10)).GET().build()
        val status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        check(status == 200) { "sign-in page answered $status" }
    }

    override fun close() {
        scope.cancel()
        httpClient.close()
        server.stop()
        runCatching { preferencesRoot.removeNode() }
    }
}
