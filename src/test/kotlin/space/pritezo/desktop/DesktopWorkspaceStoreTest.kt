/*
 * Checks that DesktopWorkspaceStore carries a signed-in place across restarts. One store saves the
 * selected id and one conversation's draft and reading position on close, and a second store on
 * the same root reads them back. The second test overwrites the saved file, so the next store
 * starts empty and shows a notice. It then puts a plain file where the root folder was, so close()
 * returns false and the notice says the state could not be saved on this device.
 */
package space.pritezo.desktop

import java.nio.file.Files
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DesktopWorkspaceStoreTest {
    /**
     * Both fields differ from the defaults, so a restored value equal to this one shows it was
     * really written and read back, not rebuilt empty.
     */
    private val workspace = DesktopConversationWorkspace(
        draft = "half-written reply",
        position = DesktopReadingPosition.Message("m7", offset = 40),
    )

    @Test
    fun `closing saves the workspace and the next start restores it`() = runBlocking {
        val root = Files.createTempDirectory("vxbe-workspace")
        val first = DesktopWorkspaceStore(root, Dispatchers.IO)
        // A fresh temporary root holds nothing for the account, so load returns null.
        assertNull(first.load("acct-1"))
        first.select("acct-1", "s2")
        first.updateConversation("acct-1", "s2") { workspace }
        // close() returns true only when the save went through; the second store is built after
        // it, so it reads what this one wrote.
        assertTrue(first.close())

        val next = DesktopWorkspaceStore(root, Dispatchers.IO)
        assertEquals("s2", next.load("acct-1"))
        assertEquals(workspace, next.conversation("acct-1", "s2"))
        // A clean load leaves the store Ready for that account, with no notice posted.
        assertEquals(DesktopWorkspaceReadiness.Ready("acct-1"), next.readiness.value)
        assertNull(next.notice.value)
    }

    @Test
    fun `an unreadable saved place starts empty and a failed save keeps the window open`() = runBlocking {
        val root = Files.createTempDirectory("vxbe-workspace")
        val store = DesktopWorkspaceStore(root, Dispatchers.IO)
        store.load("acct-1")
        store.updateConversation("acct-1", "s1") { workspace }
        assertTrue(store.close())
        // The saved state is the single *.workspace file in the root; single() also fails the test
        // if close wrote none or several.
        val saved = root.listDirectoryEntries("*.workspace").single()
        // Replaces the file with text the store did not write, so the next load has to reject it.
        Files.writeString(saved, "bm90IHByb3RlY3RlZA==")

        val restored = DesktopWorkspaceStore(root, Dispatchers.IO)
        assertNull(restored.load("acct-1"))
        // A conversation that could not be restored comes back as the default, empty workspace,
        // not null.
        assertEquals(DesktopConversationWorkspace(), restored.conversation("acct-1", "s1"))
        assertNotNull(restored.notice.value)

        // The save target is gone: close() reports the failure, so the window offers "Quit anyway".
        root.toFile().deleteRecursively()
        // A plain file now sits at the root path, so the store has no folder to write into.
        Files.writeString(root, "not a folder")
        restored.updateConversation("acct-1", "s1") { workspace }
        assertFalse(restored.close())
        assertEquals("Your draft and place are available here, but couldn't be saved on this device.", restored.notice.value)
        restored.discardPendingSave()
    }
}
