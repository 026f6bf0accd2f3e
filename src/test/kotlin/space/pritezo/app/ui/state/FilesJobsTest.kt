/*
 * Covers the Files tab and account data jobs against a shared stub server. Each test signs in
 * through the fixture with optional seeding and uses the experience's state flows to page through
 * account files, preview an attachment, edit a document and resolve a save conflict, export data
 * and delete the account. Experiences are closed after each test and the server after all of them.
 */
package space.pritezo.app.ui.state

import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.api.ByteArrayVisualArtifactUploadBody
import space.pritezo.app.api.CreateSessionAttachmentUploadRequestDto
import space.pritezo.app.api.TaskApiClient
import space.pritezo.app.api.dto.DocumentBlockDto
import space.pritezo.app.api.dto.EditableArtifactContentDto
import space.pritezo.app.api.dto.SaveEditableArtifactRequestDto
import space.pritezo.app.data.DocumentBlockModel
import space.pritezo.app.data.EditableArtifactSaveState
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.model.toSavedItem
import space.pritezo.desktop.DesktopAccountDataExportDestination
import space.pritezo.desktop.DesktopSavedFilePreviewContent
import space.pritezo.desktop.loadDesktopAccountFilePreviewState

/** Files & artifacts jobs, and the account's data export and deletion. */
class FilesJobsTest {
    companion object {
        /**
         * One stub server serves all tests in the class.
         */
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    /**
     * Every experience made by signedIn is added here and closed after each test.
     */
    private val opened = mutableListOf<SignedInExperience>()

    @AfterTest
    fun closeExperiences() = opened.forEach { it.close() }

    private fun signedIn(seed: suspend (TaskApiClient) -> Unit = {}) = stub.signedInExperience(seed = seed).also(opened::add)

    /**
     * Builds a one-paragraph document in the document_block_v1 format whose only block has id b1.
     */
    private fun document(id: String, title: String, text: String) = EditableArtifactContentDto(
        artifactId = id,
        artifactFormat = "document_block_v1",
        title = title,
        blocks = listOf(DocumentBlockDto(blockId = "b1", paragraph = text)),
    )

    @Test
    fun `account files are listed a page at a time`() {
        val experience = signedIn { api ->
            val sessionId = api.createAgentSession().session.sessionId
            // 51 documents make one more than the first page of 50 that the test expects.
            repeat(51) { api.saveEditableArtifact(sessionId, "doc$it", SaveEditableArtifactRequestDto(document("doc$it", "Note $it", "n"))) }
        }.experience
        // The list is shown before it is refreshed, as the Files tab does.
        experience.setAccountFilesVisible(true)
        experience.refreshAccountFiles()
        val first = experience.accountFiles.await { it.loaded && !it.loading }
        assertEquals(50, first.files.size)
        // A non-null cursor means a further page exists.
        assertTrue(first.nextCursor != null)

        experience.loadMoreAccountFiles()
        val all = experience.accountFiles.await { it.files.size == 51 && !it.loading }
        // With all 51 loaded, no cursor is left.
        assertNull(all.nextCursor)
        // Each document is listed under its title followed by ".md".
        assertEquals((0..50).map { "Note $it.md" }.toSet(), all.files.map { it.title }.toSet())
    }

    @Test
    fun `an attachment in Files previews as an attachment`() {
        val signed = signedIn { api ->
            val sessionId = api.createAgentSession().session.sessionId
            api.uploadSessionAttachment(
                sessionId,
                CreateSessionAttachmentUploadRequestDto(sessionId, "file", "file", "numbers.txt", "text/plain", idempotencyKey = "up-1"),
                ByteArrayVisualArtifactUploadBody("quarterly numbers".toByteArray()),
            )
        }
        signed.experience.setAccountFilesVisible(true)
        signed.experience.refreshAccountFiles()
        val file = signed.experience.accountFiles.await { it.files.isNotEmpty() }.files.single()
        // An attachment has no artifact id, so it opens as a preview rather than in the document
        // editor.
        assertNull(file.artifactId, "an attachment opens as a preview, not as a document")
        // The preview is loaded through the API's account file content call, as the desktop
        // preview does.
        val preview = runBlocking { loadDesktopAccountFilePreviewState(file.toSavedItem(), signed.api::getAccountFileContent) }
        assertEquals("Attachment", preview.item.kindLabel)
        assertEquals(DesktopSavedFilePreviewContent.PlainText("quarterly numbers"), preview.content)
    }

    @Test
    fun `a document is opened, edited and saved, and a stale save meets the newer copy`() {
        lateinit var sessionId: String
        val signed = signedIn { sessionId = it.tell("write Trip plan") }
        val experience = signed.experience
        experience.refreshSessionEditableArtifacts(sessionId)
        val artifactId = experience.sessionEditableArtifacts.await { it.isNotEmpty() }.single().artifactId
        experience.openEditableArtifact(sessionId, artifactId)
        // The content can only be read once the editor has reached Loaded.
        val opened = (experience.editableArtifactEditor.await { it is ScreenState.Loaded } as ScreenState.Loaded).content
        val paragraph = opened.blocks.filterIsInstance<DocumentBlockModel.Paragraph>().single()

        experience.editEditableArtifactTitle("Trip plan, final")
        experience.editEditableArtifactBlock(paragraph.blockId, "Train at nine.")
        // Editing the title and a block marks the open copy as unsaved.
        assertTrue((experience.editableArtifactEditor.value as ScreenState.Loaded).content.dirty)
        experience.saveEditableArtifact()
        experience.editableArtifactEditor.await { (it as? ScreenState.Loaded)?.content?.save is EditableArtifactSaveState.Saved }
        val stored = runBlocking { signed.api.getEditableArtifact(sessionId, artifactId) }
        assertEquals("Trip plan, final", stored.artifact.title)
        assertEquals("Train at nine.", stored.artifact.blocks.single { it.blockId == paragraph.blockId }.paragraph)

        // Someone else saves a newer copy; the open editor's next save is stale.
        runBlocking {
            // Saved against the revision just read, so the server copy moves ahead of the
            // editor's.
            signed.api.saveEditableArtifact(
                sessionId, artifactId,
                SaveEditableArtifactRequestDto(document(artifactId, "Trip plan (shared)", "Bus at ten."), stored.revision),
            )
        }
        lockReleased()
        experience.editEditableArtifactBlock(paragraph.blockId, "Train at eight.")
        experience.saveEditableArtifact()
        // The stale save ends in Conflict, which carries the newer copy from the server.
        val conflict = (experience.editableArtifactEditor.await {
            (it as? ScreenState.Loaded)?.content?.save is EditableArtifactSaveState.Conflict
        } as ScreenState.Loaded).content.save as EditableArtifactSaveState.Conflict
        assertEquals("Trip plan (shared)", conflict.current.title)

        // Overwriting saves the editor's text over the newer copy.
        experience.overwriteLatestEditableArtifact()
        experience.editableArtifactEditor.await { (it as? ScreenState.Loaded)?.content?.save is EditableArtifactSaveState.Saved }
        val overwritten = runBlocking { signed.api.getEditableArtifact(sessionId, artifactId) }
        assertEquals("Train at eight.", overwritten.artifact.blocks.single { it.blockId == paragraph.blockId }.paragraph)
    }

    @Test
    fun `the account's data is exported to the chosen file`() {
        val experience = signedIn { it.tell("remember the spare key is under the mat") }.experience
        // The target is a file in a fresh folder under the fixture's data directory.
        val target = Files.createTempDirectory(stub.dataDir, "export").resolve("my-data.zip")
        experience.exportAccountData(DesktopAccountDataExportDestination(target))
        // Done once saving has stopped and a message is shown; the saved name is the chosen file's
        // name.
        assertEquals("my-data.zip", experience.accountDataExport.await { !it.saving && it.message != null }.savedFileName)
        ZipFile(target.toFile()).use { zip ->
            assertTrue(zip.getEntry("_meta/completion.json") != null)
            assertTrue(zip.getInputStream(zip.getEntry("memory.json")).readBytes().decodeToString().contains("the spare key is under the mat"))
        }
    }

    @Test
    fun `account deletion needs the account's address, then the account is gone`() {
        val signed = signedIn()
        val experience = signed.experience
        val email = runBlocking { signed.api.getMe() }.account.email!!
        // A different address is refused: a message appears and the deletion is not completed.
        experience.deleteAccount("someone-else@example.org")
        val refused = experience.accountDeletion.await { !it.deleting && it.message != null }
        assertFalse(refused.completed)

        lockReleased()
        // With the account's own address the deletion completes.
        experience.deleteAccount(email)
        experience.accountDeletion.await { it.completed }
        // Once the account is deleted, the API no longer answers for it.
        assertFailsWith<Exception> { runBlocking { signed.api.getMe() } }
    }
}
