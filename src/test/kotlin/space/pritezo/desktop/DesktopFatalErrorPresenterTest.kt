/*
 * desktopFatalErrorPresenter is driven with plain objects as windows and a terminate callback that
 * records exit codes instead of exiting. The first exception from an ordinary window becomes the
 * report, and its details are written to a crash report file. Later exceptions leave the report
 * unchanged. An exception from the window registered as the error surface terminates with code 1.
 * With diagnostics enabled, both cases appear in the clipboard text.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopFatalErrorPresenterTest {
    @Test
    fun `the first window failure is the report, a failing error window quits with 1, and tools list both`() {
        // vxbe.data.dir is process-wide and also used by StubFixture-based tests, so it is set
        // under that class's lock and only when nobody has set it yet.
        synchronized(space.pritezo.StubFixture::class.java) {
            if (System.getProperty("vxbe.data.dir").isNullOrBlank()) {
                System.setProperty("vxbe.data.dir", Files.createTempDirectory("vxbe-test-data").toString())
            }
        }
        val diagnostics = DesktopDeveloperDiagnostics(enabled = true)
        val exits = mutableListOf<Int>()
        val presenter = desktopFatalErrorPresenter(terminateProcess = { exits += it }, diagnostics = diagnostics)
        val workspaceWindow = Any()
        val errorWindow = Any()

        presenter.onWindowException(workspaceWindow, IllegalStateException("boom"))
        val report = presenter.report.value!!
        // The crash report file holds exactly the technical details the report shows.
        assertEquals(report.technicalDetails, Files.readString(Path.of(report.crashReportFile!!)))
        // A second failure from the same window does not replace the first report, and neither
        // failure has called terminate yet.
        presenter.onWindowException(workspaceWindow, RuntimeException("later"))
        assertEquals("IllegalStateException: boom", presenter.report.value!!.shortReason)
        assertEquals(emptyList(), exits)

        presenter.registerErrorSurfaceWindow(errorWindow)
        presenter.onWindowException(errorWindow, IllegalStateException("surface"))
        assertEquals(listOf(1), exits)

        val clipboard = desktopDiagnosticClipboardText(diagnostics.entries.value)
        // Matching on the prefixes alone keeps the check true whatever follows each key's
        // underscore. The clipboard text is passed as the failure message.
        assertTrue("fatal.window_exception_" in clipboard && "fatal.error_surface_exception_" in clipboard, clipboard)
        // Production records nothing for the tools overlay.
        assertEquals(emptyList(), DesktopDeveloperDiagnostics(enabled = false).apply { record("app", "started") }.entries.value)
    }
}
