package space.pritezo.desktop

import androidx.compose.ui.InternalComposeUiApi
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilExactlyOneExists
import java.awt.Frame
import kotlinx.coroutines.Dispatchers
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
    fun `workspace shows chats and composer, sends a message, switches tabs`() = runComposeUiTest {
        val accountId = "acct-ui-${System.nanoTime()}"
        StubState.paidAccounts += accountId
        StubState.account(accountId).buddyEmailHandle = "ui-test" // setup done: no setup gate
        val auth = stub.signIn(accountId)
        val window = Frame()
        val shortcuts = DesktopWindowShortcutDispatcher()
        setContent {
            VxbeDesktopTheme(darkTheme = false) {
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
        val composerField = hasSetTextAction() and hasAnyAncestor(hasContentDescription("Message composer"))
        waitUntilExactlyOneExists(composerField, 15_000)
        onNode(composerField).performTextInput("Hello from the UI test")
        onNodeWithContentDescription("Send").performClick()
        waitUntilAtLeastOneExists(hasText("Hello from the UI test") and !composerField, 15_000)
        val account = StubState.account(accountId)
        waitUntil(timeoutMillis = 15_000) {
            synchronized(account) { account.sessions.values.any { s -> s.messages.any { it.text == "Hello from the UI test" } } }
        }

        // Job 6: Ctrl+3 through the window's key handler opens Settings; Ctrl+1 returns to Chat.
        fun ctrl(key: Key) = KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = true)
        runOnIdle { check(shortcuts.dispatch(ctrl(Key.Three))) }
        waitUntilExactlyOneExists(hasText("Search settings"), 15_000)
        runOnIdle { check(shortcuts.dispatch(ctrl(Key.One))) }
        waitUntilExactlyOneExists(composerField, 15_000)
        // Clicking the Settings tab does the same.
        onNodeWithText("Settings").performClick()
        waitUntilExactlyOneExists(hasText("Search settings"), 15_000)
    }
}
