/*
 * The file dialog tests set environment variables through the C library's setenv. They check that
 * a chosen path comes back, that a colon in a suggested save name becomes a hyphen, and that no
 * path yields null. The live handoff test wraps the loaded WebView2 native so closeAndRelease
 * calls are counted, opens a view, waits for Ready and closes it. It then checks that dispose
 * leaves exactly one release. The environment variables are removed in finally even when an
 * assertion fails.
 */
package space.pritezo.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Canvas
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import space.pritezo.app.data.LiveHandoffViewGrantModel

/** The file dialog and WebView2 parts, run through the program's own code on their stand-ins. */
class DesktopWindowsHostPartsTest {
    /** The dialog stand-in reads the path from the environment of the running process. */
    private interface LibC : Library {
        /**
         * Java offers no way to change the process environment, so these libc calls set and remove
         * variables directly. An overwrite flag other than zero replaces an existing value.
         */
        fun setenv(name: String, value: String, overwrite: Int): Int
        fun unsetenv(name: String): Int
    }

    @Test
    fun `file dialogs answer with the given path and cancel without one`() {
        // JNA binds the interface to the platform C library named "c".
        val libc = Native.load("c", LibC::class.java)
        val folder = Files.createTempDirectory("vxbe-dialog")
        val picked = Files.writeString(folder.resolve("notes.md"), "# Notes")
        val open = DesktopOpenFileDialogRequest("Upload a document", DesktopFileDialogFilter("Text", "*.md"))
        try {
            libc.setenv("VXBE_FILE_DIALOG_OPEN_PATH", picked.toString(), 1)
            libc.setenv("VXBE_FILE_DIALOG_SAVE_PATH", folder.toString(), 1)
            assertEquals(picked, DesktopNativeFileDialog.openFile(null, open))
            // The save variable names a folder, and the result is that folder joined with the
            // suggested name after the colon became a hyphen.
            assertEquals(folder.resolve("Plan- draft.md"), chooseSavedFileDestination(null, "Plan: draft.md"))

            libc.unsetenv("VXBE_FILE_DIALOG_OPEN_PATH")
            libc.unsetenv("VXBE_FILE_DIALOG_SAVE_PATH")
            // With both variables removed, each dialog reports cancel as null.
            assertNull(DesktopNativeFileDialog.openFile(null, open))
            assertNull(chooseSavedFileDestination(null, "Plan.md"))
        } finally {
            libc.unsetenv("VXBE_FILE_DIALOG_OPEN_PATH")
            libc.unsetenv("VXBE_FILE_DIALOG_SAVE_PATH")
            folder.toFile().deleteRecursively()
        }
    }

    @Test
    fun `a live handoff view opens on its host and closes`() {
        val closed = AtomicInteger()
        val native = DesktopBrowserWebView2NativeLoader.get()
        // Kotlin delegation forwards every call to the loaded native and changes only
        // closeAndRelease, which counts a call after it returns.
        val counting = object : DesktopBrowserWebView2Native by native {
            override fun closeAndRelease(handle: Pointer, timeoutMilliseconds: Int): Int =
                native.closeAndRelease(handle, timeoutMilliseconds).also { closed.incrementAndGet() }
        }
        // No window here: the host canvas is taken as displayable, with a stand-in window handle.
        val runtime = DesktopLiveHandoffRuntime(
            browserHandoffOrigin = "https://dev-handoff.app.example",
            nativeProvider = { counting },
            hostIsDisplayable = { true },
            hostWindowHandle = { Pointer(1) },
        )
        // The accessUrl lies under browserHandoffOrigin and must be opened within five minutes
        // from now, in watch mode.
        val grant = LiveHandoffViewGrantModel(
            handoffId = "h1",
            surface = "browser",
            accessUrl = "https://dev-handoff.app.example/live-handoff/v2.abc.def/view",
            viewUrlMustOpenBy = Clock.System.now() + 5.minutes,
            mode = "watch",
            hostname = null,
            title = null,
        )
        // This identity, derived from the grant, is passed when attaching the host canvas and is
        // what Ready carries.
        val identity = desktopLiveHandoffViewIdentity(grant)
        runBlocking {
            withTimeout(10.seconds) {
                runtime.open(grant, allowsUserInteraction = false)
                runtime.attachHost(Canvas(), identity)
                // Takes the first Ready or Unavailable state, so a failure shows as a mismatched
                // value rather than as a timeout.
                assertEquals(
                    DesktopLiveHandoffRuntimeState.Ready(identity),
                    runtime.state.first { it is DesktopLiveHandoffRuntimeState.Ready || it is DesktopLiveHandoffRuntimeState.Unavailable },
                )
                runtime.closeHandoff()
                // State is Idle right after closeHandoff, but the loop still waits until the
                // counted release has run.
                assertEquals(DesktopLiveHandoffRuntimeState.Idle, runtime.state.value)
                while (closed.get() == 0) kotlinx.coroutines.delay(10)
            }
        }
        runtime.dispose()
        // dispose after closing adds no second release, so the count stays at one.
        assertEquals(1, closed.get())
    }
}
