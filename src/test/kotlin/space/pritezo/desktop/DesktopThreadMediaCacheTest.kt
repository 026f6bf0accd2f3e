/*
 * A 40,000-byte audio attachment is uploaded to the StubFixture API.
 * DesktopThreadMediaCache.prepareAudio must write it under the cache root with identical bytes
 * and, on a second call, return the same path after the server copy is deleted. sweep then gets
 * the attachment as active and a cutoff one minute ago. The active file survives although its time
 * is set to epoch, an unknown old file is removed, and no .partial file is left in the root.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.api.ByteArrayVisualArtifactUploadBody
import space.pritezo.app.api.CreateSessionAttachmentUploadRequestDto
import space.pritezo.app.ui.media.ApiThreadMediaContentStreamLoader
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.media.ThreadMediaKind
import space.pritezo.app.ui.media.ThreadMediaStorageFamily
import stubs.StubState

class DesktopThreadMediaCacheTest {
    companion object {
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    @Test
    fun `a voice note in a thread is downloaded once into the media cache and old unused media is swept`() = runBlocking {
        val api = stub.api(stub.signIn())
        // Adds the signed-in account to the server's paid accounts before the session and upload
        // calls.
        StubState.paidAccounts += api.getMe().account.accountId
        val sessionId = api.createAgentSession("Voice").session.sessionId
        val audio = ByteArray(40_000) { (it % 251).toByte() }
        val uploaded = api.uploadSessionAttachment(
            sessionId,
            CreateSessionAttachmentUploadRequestDto(sessionId, "file", "audio", "note.m4a", "audio/mp4", idempotencyKey = "voice-1"),
            ByteArrayVisualArtifactUploadBody(audio),
        ).attachment
        // Carries the server's id, title, MIME type and size into the cache's attachment model;
        // width and height are null for audio.
        val attachment = ThreadMediaAttachment(
            uploaded.sessionAttachmentId, "acct", sessionId, ThreadMediaKind.Audio, ThreadMediaStorageFamily.SessionAttachment,
            uploaded.title, uploaded.mimeType, uploaded.byteSize, widthPx = null, heightPx = null,
        )
        val root = Files.createTempDirectory("vxbe-thread-media")
        val cache = DesktopThreadMediaCache(root)
        val file = cache.prepareAudio(attachment, ApiThreadMediaContentStreamLoader(api, api))
        assertContentEquals(audio, Files.readAllBytes(file))

        // A cache hit plays from disk: the attachment is gone on the server now.
        api.deleteSessionAttachment(sessionId, attachment.attachmentId)
        // The server no longer has the attachment, so getting the same path back shows the second
        // call was served from the cached file.
        assertEquals(file, cache.prepareAudio(attachment, ApiThreadMediaContentStreamLoader(api, api)))

        val stale = root.resolve("stale-entry").also { Files.writeString(it, "old") }
        // Both files get time 0, far before the cutoff, so only being an active attachment can
        // keep file.
        listOf(file, stale).forEach { Files.setLastModifiedTime(it, FileTime.fromMillis(0)) }
        cache.sweep(activeAttachments = listOf(attachment), olderThanEpochMillis = System.currentTimeMillis() - 60_000)
        assertEquals(listOf(true, false), listOf(file, stale).map(Files::exists))
        // use closes the Files.list stream, which holds an open directory handle.
        assertFalse(Files.list(root).use { it.anyMatch { path -> ".partial" in path.fileName.toString() } })
    }
}
