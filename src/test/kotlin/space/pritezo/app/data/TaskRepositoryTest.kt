package space.pritezo.app.data

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.api.TaskApiClient
import space.pritezo.desktop.DesktopAppData
import space.pritezo.desktop.DesktopAttachmentIntake
import stubs.StubState

/** TaskRepository as the desktop factory builds it, over TaskApiClient, against the stand-ins. */
class TaskRepositoryTest {
    companion object {
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    private class Signedin(val api: TaskApiClient, val repository: TaskRepository, val accountId: String, val sessionId: String)

    /** Signs in, binds the account and opens a new conversation, as the experience does at start. */
    private suspend fun signedIn(): Signedin {
        val api = stub.api(stub.signIn())
        val repository = stub.repository(api)
        val accountId = api.getMe().account.accountId
        StubState.paidAccounts += accountId
        repository.setAccountId(accountId)
        repository.loadInitialSession { null }
        repository.createSession()
        /**
         * assertNotNull fails the setup if createSession did not leave the state Loaded or Empty.
         */
        return Signedin(api, repository, accountId, assertNotNull(repository.snapshot()).session.sessionId)
    }

    /**
     * Loading, error or any other state gives null.
     */
    private fun TaskRepository.snapshot(): SessionSnapshot? = when (val state = sessionState.value) {
        is AgentSessionScreenState.Loaded -> state.snapshot
        is AgentSessionScreenState.Empty -> state.snapshot
        else -> null
    }

    private suspend fun Signedin.userTexts(): List<String> =
        api.listSessionMessages(sessionId).messages.filter { it.role == "user" }.map { it.text }

    @Test
    fun `a message sent is read back with the reply`(): Unit = runBlocking {
        val signedIn = signedIn()
        val repository = signedIn.repository
        // A null result means the send went through and nothing was queued for retry, unlike the
        // offline test below where the queued entry comes back.
        assertNull(repository.sendSessionMessage("hello there", signedIn.sessionId, ConversationMessageDeliveryIntent.Queue, null) {})
        assertTrue(assertNotNull(repository.snapshot()).messages.any { it.role == "user" && it.text == "hello there" })
        withTimeout(10.seconds) {
            while (repository.snapshot()?.messages.orEmpty().none { it.role == "buddy" && it.text == "You said: hello there" }) {
                delay(50)
                repository.refreshSession()
            }
        }
    }

    @Test
    fun `a send that fails offline is kept in the safe-retry queue and replayed`(): Unit = runBlocking {
        val signedIn = signedIn()
        val repository = signedIn.repository
        val queue = DesktopAppData.retryRoot.resolve("safe-retries.json")
        // The send happens while the server refuses connections, so it returns the entry it kept
        // for retry.
        val queued = stub.whileStopped {
            repository.sendSessionMessage("are you there", signedIn.sessionId, ConversationMessageDeliveryIntent.Queue, null) {}
        }
        assertEquals("are you there", assertNotNull(queued).userText)
        // The retry file holds the entry's idempotency key, and the server has no user message
        // yet.
        assertTrue(queue.readText().contains(queued.idempotencyKey))
        assertEquals(emptyList(), signedIn.userTexts())

        // Replaying sends the kept message once and removes its key from the file.
        repository.replayPendingRetries()
        assertEquals(listOf("are you there"), signedIn.userTexts())
        assertFalse(queue.readText().contains(queued.idempotencyKey))
    }

    @Test
    fun `a picture is recorded while it uploads, sent with the message and cleaned up`(): Unit = runBlocking {
        val signedIn = signedIn()
        val repository = signedIn.repository
        val picture = Files.createTempFile(stub.dataDir, "photo", ".png")
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
        val record = DesktopAttachmentIntake().prepare(picture, signedIn.accountId, signedIn.sessionId)
        val recorded = mutableListOf<VisualAttachmentUploadRecord>()
        // An Unconfined launch runs the collector at once up to its first suspension, so it is
        // subscribed before the send emits any upload events.
        val listening = launch(Dispatchers.Unconfined) { repository.visualAttachmentUploadEvents.collect { recorded += it } }

        // The test expects an empty list from a send where all pictures upload.
        assertEquals(emptyList(), repository.sendSessionMessageWithAttachments("look at this", listOf(record)) {})
        listening.cancel()

        // The last event for this upload that carries a backend id gives the id the message must
        // reference.
        val uploaded = recorded.last { it.localUploadId == record.localUploadId && it.backendAttachmentId != null }
        val sent = signedIn.api.listSessionMessages(signedIn.sessionId).messages.single { it.role == "user" }
        assertEquals("look at this", sent.text)
        assertEquals(listOf(uploaded.backendAttachmentId), sent.attachments.map { it.attachmentId })
        // After sending, the prepared copy is deleted, nothing is pending, and the upload store no
        // longer lists this upload.
        assertFalse(Files.exists(Path.of(record.preparedFilePath)))
        assertTrue(repository.pendingVisualAttachmentPreparedFilePaths().isEmpty())
        assertFalse(DesktopAppData.retryRoot.resolve("visual-uploads.json").readText().contains(record.localUploadId))
    }

    @Test
    fun `canceling one picture while a message with two is sent leaves the other to be sent`(): Unit = runBlocking {
        // Canceled while the first one uploads (both kept in the store beforehand, as queued ones
        // are), and once both are uploaded, as the message is about to go out.
        for ((stored, cancelAt) in listOf(true to VisualAttachmentUploadState.MessagePending, false to VisualAttachmentUploadState.MessageSubmitting)) {
            // Each pass gets a fresh account and repository. The first pass stages both pictures
            // and cancels when the kept one reaches MessagePending. The second stages neither and
            // cancels at MessageSubmitting.
            val signedIn = signedIn()
            val repository = signedIn.repository
            val (kept, canceled) = List(2) {
                val picture = Files.createTempFile(stub.dataDir, "photo", ".png")
                ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
                DesktopAttachmentIntake().prepare(picture, signedIn.accountId, signedIn.sessionId).also { if (stored) repository.stageVisualAttachmentUpload(it) }
            }
            // Waits for the kept picture's event in the chosen state, then cancels the other.
            // Unconfined subscribes it before the send starts.
            launch(Dispatchers.Unconfined) {
                repository.visualAttachmentUploadEvents.first { it.localUploadId == kept.localUploadId && it.state == cancelAt }
                assertTrue(repository.cancelPendingVisualAttachmentUpload(canceled.localUploadId))
            }

            assertEquals(emptyList(), repository.sendSessionMessageWithAttachments("two pictures", listOf(kept, canceled)) {})
            // The send reports nothing, yet no user message exists, so the cancel kept the message
            // from going out.
            assertEquals(emptyList(), signedIn.userTexts())
            // Replaying sends the message again, and the next line checks it carries only the one
            // kept picture.
            repository.replayPendingVisualAttachmentUploads()
            assertEquals(1, signedIn.api.listSessionMessages(signedIn.sessionId).messages.single { it.role == "user" }.attachments.size)
        }
    }
}
