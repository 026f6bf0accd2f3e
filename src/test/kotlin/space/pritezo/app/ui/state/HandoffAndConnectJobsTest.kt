/*
 * Tests check-ins that need a browser step and live views of the assistant's browser. Each test
 * signs in a fresh paid account on the shared stub server, builds the experience and starts a live
 * session whose sockets must all connect. The test then sends a message that makes the stub raise
 * a check-in or a live view. Browser steps are played by fetching the page over TLS, trusting only
 * the stub's own trust store.
 */
package space.pritezo.app.ui.state

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.data.PendingInteractionModel
import space.pritezo.app.data.contentOrNull
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.desktop.DesktopLiveSession
import space.pritezo.desktop.isAllowedDesktopLiveHandoffUrl
import stubs.StubState

/** Check-ins that ask to connect an app or sign in to a tool server, and live views of the assistant's browser. */
class HandoffAndConnectJobsTest {
    companion object {
        /**
         * One stub server serves all tests in the class and is closed after the last.
         */
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    /**
     * Cancelled after each test, so one test's background work does not carry into the next.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    @AfterTest
    fun cancelExperiences() = scopes.forEach { it.cancel() }

    /** A paid account with the experience and the live session built and started as DesktopSignedInRuntimeFactory does. */
    private fun signedIn(): BackendAgentExperience {
        val accountId = "acct-${UUID.randomUUID()}"
        // Marked paid in the stub's shared state before signing in.
        StubState.paidAccounts += accountId
        val auth = stub.signIn(accountId)
        val api = stub.api(auth)
        val scope = CoroutineScope(SupervisorJob()).also(scopes::add)
        val repository = stub.repository(api)
        val experience = BackendAgentExperience(scope = scope, api = api, repository = repository)
        experience.initialConversationLoadComplete.await { it }
        val liveSession = DesktopLiveSession(repository, stub.httpClient, stub.configuration.apiBaseUrl.orEmpty(), auth, scope)
        liveSession.start()
        // More than zero expected threads is required so an empty status is not taken for
        // connected.
        liveSession.status.await { it.expectedThreadCount > 0 && it.connectedThreadCount == it.expectedThreadCount }
        return experience
    }

    /**
     * Also requires that the conversation belongs to the selected session, so stale entries from
     * another session cannot match.
     */
    private fun BackendAgentExperience.awaitEntries(predicate: (List<ChatEntry>) -> Boolean) =
        conversation.await { it.owner?.sessionId == sessionSwitcher.value.selectedSessionId && predicate(it.entries) }.entries

    /**
     * Waits for a card whose one interaction is of type T and returns it; single() fails if there
     * is more than one card or interaction.
     */
    private inline fun <reified T : PendingInteractionModel> BackendAgentExperience.awaitCheckIn(): T =
        awaitEntries { entries -> entries.any { it is ChatEntry.PendingInteractionCard && it.interactions.single() is T } }
            .filterIsInstance<ChatEntry.PendingInteractionCard>().single().interactions.single() as T

    /** Waits until the check-in is gone and the assistant has gone on from [answer]. */
    private fun BackendAgentExperience.awaitWentOn(answer: String) = awaitEntries { entries ->
        entries.none { it is ChatEntry.PendingInteractionCard } &&
            entries.any { it is ChatEntry.FromBuddy && it.text == "You said: $answer" && !it.liveProjection }
    }

    /** Opens [url] as the system browser would; https pages of the stand-in are trusted as its printed settings say. */
    private fun browse(url: String): HttpResponse<String> {
        // The stub serves its pages over https with a certificate its own trust store vouches for.
        val pages = stub.server.pages
        val trust = KeyStore.getInstance("PKCS12").apply {
            Files.newInputStream(pages.trustStore).use { load(it, pages.trustStorePassword.toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            // The context trusts only the certificates in that store, not the JVM's default ones.
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        // No program listens for the stand-in's completion links here, so its pages hand them to nobody.
        val channel = System.setProperty("vxbe.stub.deeplinkChannel", stub.dataDir.resolve("no-channel.properties").toString())
        try {
            // A new client is built for each page, using the TLS context above.
            return HttpClient.newBuilder().sslContext(tls).build()
                .send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        } finally {
            if (channel == null) System.clearProperty("vxbe.stub.deeplinkChannel") else System.setProperty("vxbe.stub.deeplinkChannel", channel)
        }
    }

    @Test
    fun `an app is connected when a check-in asks for it, and a tool server is signed in to`() {
        val experience = signedIn()
        experience.sendMessage("connect calendar to plan my week")
        val connection = experience.awaitCheckIn<PendingInteractionModel.Connection>()
        // The check-in names the app to connect by its provider key.
        assertEquals("stub-calendar", connection.providerKey)

        experience.connectAppForInteraction(connection.providerKey, connection.interactionId)
        // Starting the connection publishes an authorization with the URL to open and the flow id
        // used to complete it.
        val authorization = experience.connectedAppAuthorization.await { it != null }!!
        assertEquals(200, browse(authorization.authorizationUrl).statusCode())
        // Opening Settings → Connected apps meanwhile reloads the list; the check-in is still answered.
        val beforeReload = experience.connectedAppsState.value
        experience.refreshConnectedApps()
        // !== requires a newly emitted state object, not the one read before, and refreshing must
        // be false.
        experience.connectedAppsState.await { it !== beforeReload && it.contentOrNull()?.refreshing == false }
        // As the deep-link completion does once the browser step hands back.
        experience.completeConnectedAppAuthorization(authorization.flowId, authorization.providerKey)
        // The check-in is answered and the assistant replies to the connection message.
        experience.awaitWentOn("I connected Stand-in Calendar.")

        experience.sendMessage("sign in to Notes")
        val signIn = experience.awaitCheckIn<PendingInteractionModel.McpSignIn>()
        val opened = MutableStateFlow<String?>(null)
        // The callback receives the sign-in link in place of a browser and returns true; the test
        // keeps the link to open it below.
        experience.signInToMcpServer(signIn.interactionId) { link -> opened.value = link; true }
        // Opening the link the experience handed over completes the sign-in on the stub's side.
        assertEquals(200, browse(opened.await { it != null }!!).statusCode())
        experience.awaitWentOn("I signed in to Notes.")
    }

    @Test
    fun `the assistant's browser is listed, a view of it opens and is left`() {
        val experience = signedIn()
        experience.sendMessage("show me the train times")
        // Waits until a browser view is listed and can be opened.
        val listed = experience.liveHandoff.await { it.canOpen }
        // The stub offers this view in watch mode.
        assertEquals("watch", listed.liveHandoff!!.mode)

        experience.openLiveHandoff()
        val viewing = experience.liveHandoff.await { it.isViewing }
        // A watch-mode view does not let the user act in it.
        assertEquals(false, viewing.allowsUserInteraction)
        val grant = viewing.grant!!
        assertEquals("the train times", grant.title)
        // An address the desktop view opens, as DesktopSignedInRuntime gives it the configured origin.
        assertTrue(isAllowedDesktopLiveHandoffUrl(grant.accessUrl, grant.surface, grant.mode, stub.configuration.liveHandoffOrigin))

        experience.closeLiveHandoff()
        // Leaving the view stops viewing but keeps it available to open again.
        assertTrue(experience.liveHandoff.await { !it.isViewing }.canOpen)
    }
}
