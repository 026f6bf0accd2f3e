/*
 * Drives the Home tab's conversation flows end to end. Each test signs a fresh paid account into a
 * shared stub server and builds a TaskRepository and BackendAgentExperience on its own coroutine
 * scope. When asked, it also starts a DesktopLiveSession and waits until all of its sockets
 * connect. Tests act through the experience or the API client, then block on StateFlow values
 * until the selected conversation shows the expected entries. The stub answers messages with an
 * echo starting "You said: ", which the assertions look for.
 */
package space.pritezo.app.ui.state

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpMethod
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.api.SendSessionMessageRequestDto
import space.pritezo.app.api.TaskApiClient
import space.pritezo.app.data.AgentSessionScreenState
import space.pritezo.app.data.ConversationMessageDeliveryIntent
import space.pritezo.app.data.ModelWorkingTodoStatus
import space.pritezo.app.data.TaskRepository
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.CheckInAnswer
import space.pritezo.app.ui.model.SystemNoticeActionKind
import space.pritezo.desktop.DesktopComposerEditingBuffer
import space.pritezo.desktop.DesktopConversationFrameState
import space.pritezo.desktop.DesktopLiveSession
import space.pritezo.desktop.desktopFilterThreads
import stubs.StubServerHandle
import stubs.StubState
import stubs.startStubServer

/** Conversation jobs (Home tab) through the experience, its repository and the live session, against the stand-in. */
class ConversationJobsTest {
    companion object {
        private val stub = StubFixture()
        /**
         * Servers started by the offline-send test after it stops the fixture's server; they are
         * stopped together with the fixture once all tests have run.
         */
        private val restarted = mutableListOf<StubServerHandle>()

        @JvmStatic
        @AfterAll
        fun stop() {
            stub.close()
            restarted.forEach { it.stop() }
        }
    }

    /**
     * Every signedIn call adds its scope here, and cancelling them after each test stops the
     * experience's and the live session's background work before the next test starts.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    @AfterTest
    fun cancelExperiences() = scopes.forEach { it.cancel() }

    /**
     * Bundles what one signed-in account needs so tests and helper extensions can reach the API,
     * repository, experience and scope together.
     */
    private class Signed(
        val accountId: String,
        val api: TaskApiClient,
        val repository: TaskRepository,
        val experience: BackendAgentExperience,
        val scope: CoroutineScope,
    ) {
        /**
         * Throws if no session is selected, so it is read only after signedIn has waited for the
         * initial conversation load.
         */
        val selected: String get() = experience.sessionSwitcher.value.selectedSessionId!!
        /**
         * A plain snapshot that does not wait; use awaitEntries where entries still have to
         * arrive.
         */
        val entries: List<ChatEntry> get() = experience.conversation.value.entries
    }

    /**
     * A paid account signed in, with the repository, experience and (when [live]) the live
     * session built and started as DesktopSignedInRuntimeFactory and its effects do.
     */
    private fun signedIn(live: Boolean = true, http: HttpClient = stub.httpClient, seed: suspend (TaskApiClient) -> Unit = {}): Signed {
        // A random account id keeps each test's sessions apart on the server shared by the class.
        val accountId = "acct-${UUID.randomUUID()}"
        // The account is marked paid in the stub's global state before it signs in.
        StubState.paidAccounts += accountId
        val auth = stub.signIn(accountId)
        val api = stub.api(auth, http)
        // Seeding runs before the experience exists, so its first load already sees the seeded
        // sessions; the 30 s bound also covers say's own unbounded polling.
        runBlocking { withTimeout(30.seconds) { seed(api) } }
        // SupervisorJob keeps one failing child from cancelling the rest of the experience's work.
        val scope = CoroutineScope(SupervisorJob()).also(scopes::add)
        val repository = stub.repository(api)
        val experience = BackendAgentExperience(scope = scope, api = api, repository = repository)
        val signed = Signed(accountId, api, repository, experience, scope)
        experience.initialConversationLoadComplete.await { it }
        if (live) {
            // The live session always gets the fixture's plain client, so a custom [http] only
            // changes the API and repository calls.
            val liveSession = DesktopLiveSession(repository, stub.httpClient, stub.configuration.apiBaseUrl.orEmpty(), auth, scope)
            liveSession.start()
            // Requiring more than zero expected threads stops an empty status from counting as
            // connected.
            liveSession.status.await { it.expectedThreadCount > 0 && it.connectedThreadCount == it.expectedThreadCount }
        }
        return signed
    }

    /** Says [text] in [sessionId] and waits until the stand-in has replied to it. */
    private suspend fun TaskApiClient.say(sessionId: String, text: String) {
        sendSessionMessage(SendSessionMessageRequestDto(sessionId = sessionId, text = text))
        // Polls every 30 ms for the stub's echo of [text]; there is no timeout here, so callers
        // bound it.
        while (listSessionMessages(sessionId, limit = 500).messages.none { it.text == "You said: $text" }) delay(30)
    }

    /**
     * Blocks the test thread for up to 20 s waiting for a matching value; on timeout, fails with
     * the flow's current value in the message.
     */
    private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T =
        runBlocking { withTimeoutOrNull(20.seconds) { first(predicate) } } ?: throw AssertionError("still $value")

    /**
     * Also requires the conversation to belong to the selected session, so entries still shown
     * from another conversation cannot satisfy [predicate].
     */
    private fun Signed.awaitEntries(predicate: (List<ChatEntry>) -> Boolean): List<ChatEntry> =
        experience.conversation.await { it.owner?.sessionId == selected && predicate(it.entries) }.entries

    /**
     * Ignores live projections, so only a settled reply counts, not a streaming preview of it.
     */
    private fun List<ChatEntry>.buddy(text: String) = any { it is ChatEntry.FromBuddy && it.text == text && !it.liveProjection }

    /** Waits until the live socket reports the reply under way in the conversation on screen. */
    private fun Signed.awaitReplyUnderway() {
        // First the socket must report an active request, then the experience must offer Stop, so
        // steer and stop calls have a running reply to act on.
        repository.liveContinuityStatuses.await { it[selected]?.activeRequestId != null }
        experience.canStopCurrentResponse.await { it }
    }

    private fun List<ChatEntry>.you(text: String) = any { it is ChatEntry.FromYou && it.text == text }

    /**
     * Eighty words, "word1" to "word80"; the tests watch its echo stream in, be steered and be
     * stopped.
     */
    private val longText = (1..80).joinToString(" ") { "word$it" }

    @Test
    fun `sessions are listed, found by title and one is selected with its messages`() {
        // Set inside the seed block so the test knows which session it created.
        var trip = ""
        val signed = signedIn(live = false) { api ->
            trip = api.createAgentSession("Trip to Oslo").session.sessionId
            api.say(trip, "pack the boots")
            api.createAgentSession("Groceries")
        }
        // Waits until both seeded sessions are listed and one of them has been selected.
        val threads = signed.experience.sessionSwitcher.await { it.threads.size == 2 && it.selectedSessionId != null }.threads
        // Filtering trims the query and ignores case: "  oslo " matches only "Trip to Oslo".
        assertEquals(listOf(trip), desktopFilterThreads(threads, "  oslo ").map { it.session.sessionId })

        signed.experience.selectSession(trip)
        // Selection is done only when the switcher names the session and has stopped loading.
        signed.experience.sessionSwitcher.await { it.selectedSessionId == trip && !it.loading }
        signed.awaitEntries { it.you("pack the boots") && it.buddy("You said: pack the boots") }
    }

    @Test
    fun `a new conversation is created, listed and selected`() {
        val signed = signedIn(live = false)
        val before = signed.experience.sessionSwitcher.value.threads.map { it.session.sessionId }
        signed.experience.createSession()
        // Done once the list has grown by one and is no longer loading.
        val after = signed.experience.sessionSwitcher.await { it.threads.size == before.size + 1 && !it.loading }
        // The new conversation is listed first and becomes the selected one.
        val created = after.threads.first().session.sessionId
        assertEquals(created, after.selectedSessionId)
        assertTrue(created !in before)
        assertTrue(runBlocking { signed.api.listAgentSessions() }.sessions.any { it.sessionId == created })
        // A fresh conversation shows no message from the user.
        signed.awaitEntries { entries -> entries.none { it is ChatEntry.FromYou } }
    }

    @Test
    fun `a conversation is read, earlier messages load and a reply streams in live`() {
        val signed = signedIn { api ->
            val sessionId = api.createAgentSession("Long talk").session.sessionId
            // 26 turns make 52 messages, more than one page.
            repeat(25) { api.sendSessionMessage(SendSessionMessageRequestDto(sessionId = sessionId, text = "m$it")) }
            api.say(sessionId, "m25")
        }
        // The first load shows only the latest page, so the first message m0 is not there yet.
        signed.awaitEntries { it.buddy("You said: m25") }
        assertFalse(signed.entries.you("m0"))
        // The older page can be requested only after the history state says so.
        signed.experience.conversationHistory.await { it.canLoadEarlier }
        signed.experience.loadEarlierMessages()
        signed.awaitEntries { it.you("m0") && it.buddy("You said: m0") }

        // A message sent from elsewhere: the reply's progress and then its text arrive over the socket.
        runBlocking { signed.api.sendSessionMessage(SendSessionMessageRequestDto(sessionId = signed.selected, text = longText)) }
        // The reply first shows as a live work trace, then as a live projection of its full text.
        signed.awaitEntries { entries -> entries.any { it is ChatEntry.BuddyWorkTrace && it.liveProjection } }
        signed.awaitEntries { entries -> entries.any { it is ChatEntry.FromBuddy && it.liveProjection && it.text == "You said: $longText" } }
        // In the end the stored messages replace the projection: the settled reply is present and
        // no live FromBuddy entry is left.
        signed.awaitEntries { it.you(longText) && it.buddy("You said: $longText") && it.none { e -> e is ChatEntry.FromBuddy && e.liveProjection } }
    }

    @Test
    fun `a sent message appears at once, is accepted and answered`() {
        val signed = signedIn()
        signed.experience.sendMessage("Hello there")
        // Checked without waiting: sendMessage adds the local echo at once.
        assertTrue(signed.entries.you("Hello there"))
        signed.awaitEntries { it.buddy("You said: Hello there") }
        // single() also proves the server received the message exactly once.
        val sent = runBlocking { signed.api.listSessionMessages(signed.selected) }.messages.single { it.role == "user" }
        assertEquals("Hello there", sent.text)
        // The local echo gives way to the accepted message: one entry, carrying the server's id.
        signed.awaitEntries { entries ->
            entries.filterIsInstance<ChatEntry.FromYou>().singleOrNull { it.text == "Hello there" }?.serverMessageId == sent.messageId
        }
        // The untitled conversation is listed, and found, by its first words.
        signed.experience.sessionSwitcher.await { desktopFilterThreads(it.threads, "hello").any { t -> t.session.sessionId == sent.sessionId } }
    }

    @Test
    fun `a send's reload overtaken by a newer load leaves the newer state on screen`() {
        // The send's reload is held at its read of the session while a refresh presents the session.
        var holdSessionId: String? = null
        val held = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // config builds a copy of the fixture's client with the holding plugin installed.
        val http = stub.httpClient.config {
            install(createClientPlugin("HoldSessionRead") {
                onRequest { request, _ ->
                    if (request.method == HttpMethod.Get && request.url.encodedPathSegments.last() == holdSessionId) {
                        holdSessionId = null
                        held.complete(Unit)
                        // Parks that request until the test releases it.
                        release.await()
                    }
                }
            })
        }
        val signed = signedIn(live = false, http = http)
        // Set only after signedIn, so the initial conversation load is not held.
        holdSessionId = signed.selected
        runBlocking {
            // The send runs on the experience's scope so its reload can be parked while this
            // thread goes on.
            val sending = signed.scope.async {
                signed.repository.sendSessionMessage("Hello there", signed.selected, ConversationMessageDeliveryIntent.Queue, null) {}
            }
            // The send's reload is now parked at its read of the session.
            withTimeout(20.seconds) { held.await() }
            // This refresh completes while the older read waits, so it is the newer load.
            signed.repository.refreshSession()
            // Releasing the parked read only after the refresh lets the older result arrive last.
            release.complete(Unit)
            withTimeout(20.seconds) { sending.await() }
        }
        val state = signed.repository.sessionState.value
        // The stored state must still be Loaded and include the sent message once the older reload
        // has finished.
        assertTrue(state is AgentSessionScreenState.Loaded && state.snapshot.messages.any { it.text == "Hello there" }, "$state")
    }

    @Test
    fun `a running reply is steered, then another is stopped`() {
        val signed = signedIn()
        val experience = signed.experience
        experience.sendMessage(longText)
        // Steering waits until a reply is running, so there is something to steer.
        signed.awaitReplyUnderway()
        experience.steerCurrentResponse("Make it short")
        signed.awaitEntries { it.you("Make it short") && it.buddy("You said: Make it short") }
        val steer = runBlocking { signed.api.listSessionMessages(signed.selected) }.messages
        // Checked on the server: the original long reply must never have been completed.
        assertFalse(steer.any { it.text == "You said: $longText" }, "the steered reply ran to its end")

        experience.sendMessage("$longText again")
        signed.awaitReplyUnderway()
        experience.stopCurrentResponse()
        experience.canStopCurrentResponse.await { !it }
        // The server is read again until it reports no current actions, meaning the stopped run
        // has ended, and only then are messages checked.
        val session = runBlocking {
            withTimeout(20.seconds) {
                var snapshot = signed.api.getSession(signed.selected)
                // Each later snapshot is fetched and then followed by a 30 ms pause before the
                // loop checks it.
                while (snapshot.currentActions.isNotEmpty()) snapshot = signed.api.getSession(signed.selected).also { delay(30) }
                snapshot
            }
        }
        assertFalse(session.messages.messages.any { it.text == "You said: $longText again" }, "the stopped reply ran to its end")
    }

    @Test
    fun `a reply ticks off its working to-do, and one that looked at a page cites it`() {
        val signed = signedIn()
        // The stub turns this message into a working to-do of two items, split at the comma.
        signed.experience.sendMessage("plan pack, book the bus")
        // Comparing with true treats a missing to-do as not finished yet.
        val todo = signed.experience.workingTodo.await { it?.todos?.all { item -> item.status == ModelWorkingTodoStatus.Completed } == true }
        assertEquals(listOf("pack", "book the bus"), todo!!.todos.map { it.todo })

        signed.experience.sendMessage("look at https://example.org/timetable")
        // The stub's reply to a "look at" message adds a line saying it looked at the URL; the
        // settled entry then carries that page as a web source.
        val reply = signed.awaitEntries { it.buddy("You said: look at https://example.org/timetable\n\nI looked at https://example.org/timetable.") }
            .filterIsInstance<ChatEntry.FromBuddy>().last()
        assertEquals(listOf("https://example.org/timetable"), reply.webSources.map { it.url })
    }

    @Test
    fun `a check-in is shown and answered with an option`() {
        val signed = signedIn()
        // The stub turns "ask me" followed by a question into a check-in with that prompt.
        signed.experience.sendMessage("ask me Shall we go?")
        val card = signed.awaitEntries { entries -> entries.any { it is ChatEntry.PendingInteractionCard } }
            .filterIsInstance<ChatEntry.PendingInteractionCard>().single()
        val interaction = card.interactions.single()
        assertEquals("Shall we go?", interaction.prompt)

        signed.experience.answerPendingInteraction(interaction.interactionId, CheckInAnswer.Option("yes"))
        // Answering removes the card, and the stub then replies to the chosen option's label
        // "Yes".
        signed.awaitEntries { entries -> entries.none { it is ChatEntry.PendingInteractionCard } && entries.buddy("You said: Yes") }
    }

    @Test
    fun `feedback typed as a command reaches the latest reply`() {
        val signed = signedIn()
        signed.experience.sendMessage("Tell me a joke")
        val entries = signed.awaitEntries { it.buddy("You said: Tell me a joke") }
        val frame = DesktopConversationFrameState()
        // As the conversation surface routes the composer text and then sends the pending feedback.
        assertTrue(frame.routeSend("/feedback  too plain ", entries.lastOrNull { it is ChatEntry.FromBuddy }?.id) { false })
        val feedback = frame.pendingFeedback!!
        signed.experience.sendMessageFeedback(feedback.messageId, feedback.verdict, feedback.note)
        signed.awaitEntries { list -> list.any { it is ChatEntry.SystemNotice && it.text == "Shared with VXBE. Thank you." } }
        val reply = runBlocking { signed.api.listSessionMessages(signed.selected) }.messages.single { it.role == "buddy" }
        // The stub records feedback as the message id plus ":freeform"; it is read under the
        // account's lock because the server's threads change that record.
        assertEquals(listOf("${reply.messageId}:freeform"), synchronized(StubState.account(signed.accountId)) { StubState.account(signed.accountId).messageFeedback.toList() })
    }

    @Test
    fun `an empty composer sends nothing`() {
        val signed = signedIn(live = false)
        val buffer = DesktopComposerEditingBuffer(" \n ")
        // A composer holding only whitespace yields nothing to send, unless an attachment is
        // pending, in which case the text becomes empty.
        assertNull(buffer.messageForSend(hasPendingAttachment = false))
        assertEquals("", buffer.messageForSend(hasPendingAttachment = true))
        val frame = DesktopConversationFrameState()
        // With no reply to target, "/feedback" is refused without calling the send callback, which
        // would throw, and the frame flags feedback as unavailable.
        assertFalse(frame.routeSend("/feedback", null) { error("sent") })
        assertTrue(frame.feedbackUnavailable)

        val before = signed.entries
        signed.experience.sendMessage("   ")
        signed.experience.steerCurrentResponse("  ")
        // Nothing can be awaited when nothing should happen, so a fixed pause gives any send time
        // to show.
        runBlocking { delay(300) }
        assertEquals(before, signed.entries)
        assertTrue(runBlocking { signed.api.listSessionMessages(signed.selected) }.messages.isEmpty())
    }

    @Test
    fun `sends that cannot reach the backend are kept, one is canceled and the other retried once it is back`() {
        val signed = signedIn(live = false)
        // Kept so the server can be restarted on the same port the client is configured for.
        val port = stub.server.port
        stub.server.stop()
        // Picks out notices for queued sends that offer a Cancel action.
        fun queuedNotices() = signed.entries.filterIsInstance<ChatEntry.SystemNotice>().filter { it.actionKind == SystemNoticeActionKind.CancelQueuedSend }
        signed.experience.sendMessage("Are you there?")
        signed.awaitEntries { queuedNotices().size == 1 }
        signed.experience.sendMessage("Never mind")
        signed.awaitEntries { queuedNotices().size == 2 }
        // The first notice belongs to the message kept for retry and the second to the one about
        // to be canceled.
        val (kept, canceled) = queuedNotices()
        assertEquals("Cancel", kept.actionLabel)
        assertTrue(signed.entries.you("Are you there?") && signed.entries.you("Never mind"))
        // The kept send is stored in the retry file under the fixture's data directory, keyed by
        // its notice's action id.
        assertTrue(stub.dataDir.resolve("client-retry/safe-retries.json").toFile().readText().contains(kept.actionId!!))

        signed.experience.handleConversationNoticeAction(canceled.actionId!!, SystemNoticeActionKind.CancelQueuedSend)
        // Canceling resolves that notice with text saying the message won't be sent again.
        signed.awaitEntries { list -> list.any { it is ChatEntry.SystemNotice && it.resolved && it.text.startsWith("This won't be sent again.") } }

        // Registered in restarted so @AfterAll stops it as well.
        restarted += startStubServer(port)
        // As DesktopSignedInRuntimeEffects runs it once the conversation has loaded.
        signed.scope.launch { signed.repository.runPendingRetryRecovery() }
        runBlocking {
            withTimeout(20.seconds) {
                // Polls until the retried message reaches the server.
                while (signed.api.listSessionMessages(signed.selected).messages.none { it.text == "Are you there?" }) delay(50)
            }
            // An extra pause, so that a canceled send reaching the server would show in the check
            // below.
            delay(300)
        }
        // Only the kept message reached the server; the canceled one did not.
        assertEquals(listOf("Are you there?"), runBlocking { signed.api.listSessionMessages(signed.selected) }.messages.filter { it.role == "user" }.map { it.text })
    }
}
