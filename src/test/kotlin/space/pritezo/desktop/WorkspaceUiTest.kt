/*
 * Drives the signed-in desktop UI through Compose UI tests, with StubFixture answering the backend
 * and sign-in calls. The first test composes SignedInDesktop for a new paid account and sends a
 * message, checking it both on screen and in StubState. It then switches tabs through the shortcut
 * dispatcher and by clicking, and pastes an image and a file through the system clipboard. The
 * second test renders the whole window over a store whose root is a file, sends it a close event,
 * and checks that the application is not asked to exit.
 */
package space.pritezo.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.window.ApplicationScope
import java.awt.Frame
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.nio.file.Files
import kotlin.test.assertFalse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import space.pritezo.StubFixture
import stubs.StubState

/**
 * The signed-in workspace as `DesktopWorkspaceWindowRenderer` composes it (theme, then
 * [SignedInDesktop] with the real runtime factory) over the backend and sign-in stand-ins.
 * [SignedInDesktop] takes the AWT window, so this needs an X display (Xvfb in CI, see .ci/run).
 */
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class WorkspaceUiTest {
    companion object {
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    @Test
    fun `workspace shows chats and composer, sends a message, switches tabs, pastes and removes attachments`() = runComposeUiTest {
        // The nanoTime suffix gives each run its own account, so sessions and messages left in the
        // shared StubState by other runs can't satisfy the checks below.
        val accountId = "acct-ui-${System.nanoTime()}"
        // Both StubState entries are set before signIn, so they are already in place when the
        // workspace first loads for this account.
        StubState.paidAccounts += accountId
        StubState.account(accountId).buddyEmailHandle = "ui-test" // setup done: no setup gate
        val auth = stub.signIn(accountId)
        // A bare Frame that is never shown serves as the desktop window; key shortcuts reach the
        // app through the dispatcher below, not through this frame.
        val window = Frame()
        // The test keeps this same instance and hands it to SignedInDesktop, so its dispatch calls
        // below go to the app's shortcut handling.
        val shortcuts = DesktopWindowShortcutDispatcher()
        setContent {
            VxbeDesktopTheme(darkTheme = false) {
                // Every dependency is built fresh here except the fixture's configuration, HTTP
                // client and scope; the workspace store lives under the app data root's workspace
                // folder.
                SignedInDesktop(
                    workspaceStore = DesktopWorkspaceStore(DesktopAppData.root.resolve("workspace"), Dispatchers.IO),
                    closing = false,
                    onSignOut = {},
                    configuration = stub.configuration,
                    developerDiagnostics = DesktopDeveloperDiagnostics(enabled = false),
                    httpFailureTelemetry = DesktopHttpFailureTelemetryBridge(),
                    clientExceptionTelemetry = DesktopClientExceptionTelemetryBridge(),
                    clientExceptionTelemetryScope = stub.scope,
                    httpClient = stub.httpClient,
                    authController = auth,
                    updateManager = DesktopUpdateManager(stub.configuration, stub.httpClient, stub.scope, Dispatchers.IO, exitAfterRestart = {}),
                    deepLinks = DesktopDeepLinkCoordinator(null),
                    desktopWindow = window,
                    windowShortcutDispatcher = shortcuts,
                    darkTheme = false,
                    onDarkThemeChange = {},
                    preferencesStore = DesktopPreferencesStore(),
                    ioDispatcher = Dispatchers.IO,
                    defaultDispatcher = Dispatchers.Default,
                )
            }
        }
        // Job 8: the conversation list; job 11: the composer.
        waitUntilExactlyOneExists(hasText("Find a chat"), 15_000)
        // Matches only the editable field inside the node described as Message composer, so other
        // text fields on screen, such as the chat search, don't match.
        val composerField = hasSetTextAction() and hasAnyAncestor(hasContentDescription("Message composer"))
        waitUntilExactlyOneExists(composerField, 15_000)
        onNode(composerField).performTextInput("Hello from the UI test")
        onNodeWithContentDescription("Send").performClick()
        // Leaving the composer field out means the match is the sent text shown elsewhere, such as
        // in the message list, not the typed input.
        waitUntilAtLeastOneExists(hasText("Hello from the UI test") and !composerField, 15_000)
        val account = StubState.account(accountId)
        // The server side must hold the message too, in one of the account's sessions; the read
        // takes the account's lock because the server updates these collections on its own
        // threads.
        waitUntil(timeoutMillis = 15_000) {
            synchronized(account) { account.sessions.values.any { s -> s.messages.any { it.text == "Hello from the UI test" } } }
        }

        // Job 6: Ctrl+3 through the window's key handler opens Settings; Ctrl+1 returns to Chat.
        fun ctrl(key: Key) = KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = true)
        // runOnIdle waits for the UI to settle and then runs the dispatch on the UI thread.
        runOnIdle { check(shortcuts.dispatch(ctrl(Key.Three))) }
        waitUntilExactlyOneExists(hasText("Search settings"), 15_000)
        runOnIdle { check(shortcuts.dispatch(ctrl(Key.One))) }
        waitUntilExactlyOneExists(composerField, 15_000)
        // Clicking the Settings tab does the same.
        onNodeWithText("Settings").performClick()
        waitUntilExactlyOneExists(hasText("Search settings"), 15_000)

        // Job 13: Ctrl+V with a picture, then with a file, adds each to the composer; the one X, on
        // the last row, removes that attachment.
        runOnIdle { check(shortcuts.dispatch(ctrl(Key.One))) }
        // A real file in a new temporary folder, so the pasted list names a path that exists; the
        // composer is expected to show it by its name.
        val notes = Files.createTempDirectory("vxbe-paste").resolve("notes.txt").also { Files.writeString(it, "notes") }
        // Offers exactly one flavor on the system clipboard, then presses Ctrl+V in the focused
        // composer field; the Transferable returns data whatever flavor is asked for.
        fun paste(flavor: DataFlavor, data: Any) {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(object : Transferable {
                override fun getTransferDataFlavors() = arrayOf(flavor)
                override fun isDataFlavorSupported(candidate: DataFlavor) = candidate == flavor
                override fun getTransferData(candidate: DataFlavor) = data
            }, null)
            // The field must exist exactly once before it is focused, as it may be recomposed
            // after the previous paste.
            waitUntilExactlyOneExists(composerField, 15_000)
            onNode(composerField).requestFocus().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        }
        // A small 8×8 RGB image under imageFlavor; the check after it expects an attachment
        // labelled Pasted image.
        paste(DataFlavor.imageFlavor, BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB))
        waitUntilExactlyOneExists(hasText("Pasted image"), 15_000)
        // javaFileListFlavor carries a List<File>, here holding the one notes file.
        paste(DataFlavor.javaFileListFlavor, listOf(notes.toFile()))
        waitUntilExactlyOneExists(hasText("notes.txt"), 15_000)
        // onNodeWithContentDescription fails unless exactly one node matches, so with two
        // attachments listed this also checks that only one remove button is shown.
        onNodeWithContentDescription("Remove attachment").performClick()
        waitUntilDoesNotExist(hasText("notes.txt"), 15_000)
        // The image attachment is still there, so the click removed only the file.
        onNodeWithText("Pasted image").assertExists()
    }

    @Test
    fun `closing the window when the place can't be saved does not quit`() = runComposeUiTest {
        // Job 7: the workspace root is a file, so the save on close fails and the window stays.
        val store = DesktopWorkspaceStore(Files.createTempFile("vxbe-workspace", ""), Dispatchers.IO)
        // load suspends, so runBlocking runs it from the test body before the update below.
        runBlocking { store.load("acct-close") }
        // Gives the store an unsaved draft, so closing the window has something to save.
        store.updateConversation("acct-close", "s1") { DesktopConversationWorkspace(draft = "unsaved") }
        // Set only by the ApplicationScope below, so it stays false unless the renderer calls
        // exitApplication.
        var quit = false
        val renderer = DesktopWorkspaceWindowRenderer(
            applicationScope = object : ApplicationScope { override fun exitApplication() { quit = true } },
            configuration = stub.configuration,
            developerDiagnostics = DesktopDeveloperDiagnostics(enabled = false),
            httpFailureTelemetry = DesktopHttpFailureTelemetryBridge(),
            clientExceptionTelemetry = DesktopClientExceptionTelemetryBridge(),
            clientExceptionTelemetryScope = stub.scope,
            deepLinks = DesktopDeepLinkCoordinator(null),
            httpClient = stub.httpClient,
            terminateProcess = {},
            ioDispatcher = Dispatchers.IO,
            defaultDispatcher = Dispatchers.Default,
        )
        // The renderer gets the failing store before its content is composed.
        renderer.workspaceStore = store
        setContent { renderer.content() }
        // renderer.content() opens a real ComposeWindow; the test waits until exactly one is
        // showing and takes that one.
        waitUntil(timeoutMillis = 15_000) { Window.getWindows().any { it is ComposeWindow && it.isShowing } }
        val window = Window.getWindows().single { it is ComposeWindow && it.isShowing }
        // WINDOW_CLOSING is the event the system sends when the user closes a window, so the
        // renderer's close handling runs as it would for a click on the close button.
        window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
        // waitUntil throws on timeout and runCatching swallows that, so the 3 seconds only give a
        // wrong exit time to happen before the assertion.
        runCatching { waitUntil(timeoutMillis = 3_000) { quit } }
        assertFalse(quit)
    }
}
