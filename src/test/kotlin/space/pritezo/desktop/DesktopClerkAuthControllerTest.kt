/*
 * Runs DesktopClerkAuthController against the sign-in service of the stub server. controller
 * builds one whose browser step fetches the authorize page over a real HTTP client and submits its
 * form, either for this test's account or as a refusal. awaitState runs a start block and then
 * blocks until the state flow matches, so each test steps through initialize, browser sign-in,
 * token calls and sign-out in order. Saved credentials live in a preferences node named after a
 * random account, removed after each test, and StubSessions shows which account a token belongs to
 * and ends sessions from the service side.
 */
package space.pritezo.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.auth.AuthShellCopy
import stubs.StubSessions

/** The sign-in controller against the sign-in stand-in, with the real DPAPI store on its stand-in. */
class DesktopClerkAuthControllerTest {
    /**
     * A random account gives each test its own preferences node and its own sessions on the
     * service.
     */
    private val account = "acct-${UUID.randomUUID()}"
    private val preferences = java.util.prefs.Preferences.userRoot().node("space/pritezo/test/$account")
    /**
     * Every controller built in one test shares this store, which is how a restarted controller
     * finds the saved sign-in.
     */
    private val store = WindowsDpapiCredentialStore(stub.configuration.environment, preferences)
    /**
     * Counts onSignedOut calls across all controllers in the test.
     */
    private val signedOutCalls = AtomicInteger()
    /**
     * Counts browser steps, so a restore that needs no browser leaves it unchanged.
     */
    private val browserVisits = AtomicInteger()

    @AfterTest
    fun removeStore() {
        // Failures are swallowed so cleanup never fails a test.
        runCatching { preferences.removeNode() }
    }

    /** A controller as the window builds it; its browser shows the authorize page, then submits its form. */
    private fun controller(deny: Boolean = false) = DesktopClerkAuthController(
        stub.configuration,
        stub.scope,
        stub.httpClient,
        diagnosticsLog = DesktopAuthDiagnosticsLog(stub.dataDir.resolve("auth-diagnostics.log"), "test"),
        onSignedOut = { signedOutCalls.incrementAndGet() },
        credentialStore = store,
        openBrowser = { url ->
            browserVisits.incrementAndGet()
            browser.sendAsync(get(url).header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString())
                .thenCompose { page ->
                    check(page.statusCode() == 200 && "<form" in page.body())
                    // The form posts to the authorize address with /continue added before the
                    // query; deny=1 refuses, and account= signs in as this test's account.
                    val submit = url.replace("/oauth/authorize?", "/oauth/authorize/continue?") +
                        if (deny) "&deny=1" else "&account=$account"
                    browser.sendAsync(get(submit).build(), HttpResponse.BodyHandlers.discarding())
                }
            Result.success(Unit)
        },
    )

    /**
     * Initializes, starts browser sign-in and requires SignedIn; the default stop condition also
     * ends on a SignedOut with a message, so a failed sign-in shows as a class mismatch, not a
     * timeout.
     */
    private fun signedIn(): DesktopClerkAuthController = controller().also { auth ->
        awaitState(auth, start = {
            auth.initialize()
            auth.signInWithBrowser()
        }).let { assertEquals(DesktopAuthState.SignedIn::class, it::class) }
    }

    private fun awaitState(
        auth: DesktopClerkAuthController,
        start: suspend () -> Unit = {},
        until: (DesktopAuthState) -> Boolean = { it is DesktopAuthState.SignedIn || (it is DesktopAuthState.SignedOut && it.message != null) },
    ): DesktopAuthState = runBlocking {
        // The 15-second limit covers both the start block and the wait.
        withTimeout(15.seconds) {
            start()
            // first on a StateFlow also checks the current value, so a state reached during start
            // is not missed.
            auth.state.first(until)
        }
    }

    @Test
    fun `browser sign-in is saved and a restart restores it without the browser`() {
        val first = signedIn()
        val sessionId = (first.state.value as DesktopAuthState.SignedIn).sessionId
        val token = assertNotNull(runBlocking { first.currentToken() })
        assertEquals(account, StubSessions.accountFor(token))
        assertEquals(1, browserVisits.get())

        val restarted = controller()
        // A new controller on the same store comes back SignedIn with the same session id and no
        // browser step, so the visit count stays at 1.
        assertEquals(DesktopAuthState.SignedIn(sessionId), awaitState(restarted, { restarted.initialize() }))
        assertEquals(account, StubSessions.accountFor(assertNotNull(runBlocking { restarted.currentToken() })))
        assertEquals(1, browserVisits.get())
    }

    @Test
    fun `session token is cached while fresh and refreshed before it expires`() {
        val lifetime = StubSessions.tokenLifetimeSeconds
        // With a 31-second lifetime a token stays fresh for about one second, so after the
        // 1.1-second delay the controller must fetch a new one.
        StubSessions.tokenLifetimeSeconds = 31 // fresh for 31 - 30 seconds
        try {
            val auth = signedIn()
            runBlocking {
                val first = assertNotNull(auth.currentToken())
                // A second call while the token is fresh must return the cached token.
                assertEquals(first, auth.currentToken())
                delay(1_100)
                val refreshed = assertNotNull(auth.currentToken())
                assertNotEquals(first, refreshed)
                assertEquals(account, StubSessions.accountFor(first)) // not yet expired
                assertEquals(account, StubSessions.accountFor(refreshed))
            }
        } finally {
            // The lifetime is global to StubSessions, so it is put back even if the test fails.
            StubSessions.tokenLifetimeSeconds = lifetime
        }
    }

    @Test
    fun `a refused token ends the session once the service has ended it`() {
        val ended = DesktopAuthState.SignedOut(message = AuthShellCopy.SESSION_ENDED)
        val auth = signedIn()
        runBlocking {
            val accepted = assertNotNull(auth.currentToken())
            // Marks the token as one the API has taken, which changes how its later refusal is
            // handled.
            auth.tokenAccepted(accepted)
            StubSessions.endSession((auth.state.value as DesktopAuthState.SignedIn).sessionId)
            assertNull(StubSessions.accountFor(accepted))
            // A token the API once took is not checked again when refused; the next one is asked for.
            auth.tokenRefused(accepted)
            // Right after the refusal the controller is still SignedIn; the sign-out comes when
            // the next token request finds the session ended.
            assertEquals(DesktopAuthState.SignedIn::class, auth.state.value::class)
            assertNull(auth.currentToken())
        }
        assertEquals(ended, auth.state.value)

        val other = signedIn()
        runBlocking {
            // This token is never marked accepted, so its refusal alone is enough to sign out.
            val unaccepted = assertNotNull(other.currentToken())
            StubSessions.endSession((other.state.value as DesktopAuthState.SignedIn).sessionId)
            other.tokenRefused(unaccepted)
        }
        assertEquals(ended, other.state.value)
        // Two sign-outs, one per controller, and the shared store is left empty.
        assertEquals(2, signedOutCalls.get())
        assertNull(store.load())
    }

    @Test
    fun `sign-out removes the session on the service and here`() {
        val auth = signedIn()
        assertEquals(1, StubSessions.activeSessionIds(account).size)
        // signOut returns a Job; joining it waits until the service session is removed and the
        // state updated.
        runBlocking { withTimeout(15.seconds) { auth.signOut("Workspace cleared.").join() } }
        assertEquals(DesktopAuthState.SignedOut(message = "Workspace cleared."), auth.state.value)
        assertEquals(1, signedOutCalls.get())
        assertEquals(emptyList(), StubSessions.activeSessionIds(account))
        val restarted = controller()
        // With nothing saved, a restarted controller settles, after Loading, on a SignedOut with
        // no message.
        assertEquals(DesktopAuthState.SignedOut(), awaitState(restarted, { restarted.initialize() }) { it !is DesktopAuthState.Loading })
    }

    @Test
    fun `a denied or cancelled browser step leaves the person signed out`() {
        val denied = controller(deny = true)
        val state = awaitState(denied, {
            denied.initialize()
            denied.signInWithBrowser()
        })
        assertEquals(DesktopAuthState.SignedOut(message = AuthShellCopy.BROWSER_SIGN_IN_FAILURE), state)
        assertNull(store.load())

        // Its browser step succeeds without visiting any page, so sign-in stays waiting until it
        // is cancelled.
        val cancelled = DesktopClerkAuthController(
            stub.configuration, stub.scope, stub.httpClient,
            DesktopAuthDiagnosticsLog(stub.dataDir.resolve("auth-diagnostics.log"), "test"), {},
            credentialStore = store, openBrowser = { Result.success(Unit) },
        )
        runBlocking { cancelled.initialize() }
        cancelled.signInWithBrowser()
        // submitting is true while the controller waits for the browser step to come back.
        assertEquals(DesktopAuthState.SignedOut(submitting = true), cancelled.state.value)
        cancelled.cancelBrowserSignIn()
        assertEquals(DesktopAuthState.SignedOut(), cancelled.state.value)
    }

    companion object {
        private val stub = StubFixture()
        /**
         * Follows redirects the way a browser would, so each form submission reaches the page the
         * service redirects to.
         */
        private val browser: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

        /**
         * A GET with a 10-second timeout; callers add headers before building it.
         */
        private fun get(url: String) = HttpRequest.newBuilder(URI(url)).timeout(java.time.Duration.ofSeconds(10)).GET()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }
}
