/*
 * Handles window exceptions by building one fatal-error report from the first one and publishing
 * it through a state flow. Every exception is recorded to diagnostics and printed. Only the call
 * that wins the atomic claim builds the report, writes the crash file and sends telemetry. Later
 * exceptions produce no report. If a later exception comes from the window registered as the error
 * surface, it is escalated to the unrecoverable-failure callback, so that window must be
 * registered first.
 */
package space.pritezo.desktop

import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Turns the first window exception into a fatal-error report and escalates exceptions thrown by the
 * registered error surface window itself.
 */
internal class DesktopFatalErrorPresenter(
    private val crashReportDirectory: Path?,
    private val onUnrecoverablePresentationFailure: (Throwable) -> Unit,
    private val diagnostics: DesktopDeveloperDiagnostics? = null,
    private val clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge? = null
) {
    /**
     * It is flipped once by compareAndSet, so concurrent exceptions yield a single report.
     */
    private val reportClaimed = AtomicBoolean(false)
    /**
     * This is null until the first report is built and is never reset afterward.
     */
    private val reportState = MutableStateFlow<DesktopFatalErrorReport?>(null)
    val report: StateFlow<DesktopFatalErrorReport?> = reportState

    /**
     * It is volatile so that a token registered on one thread is seen by exception handlers on
     * another thread.
     */
    @Volatile
    private var errorSurfaceWindowToken: Any? = null

    fun onWindowException(windowToken: Any, throwable: Throwable) {
        diagnostics?.record(
            "fatal",
            "window_exception_" + desktopDiagnosticThrowableCode(throwable),
            DesktopDiagnosticSeverity.Error
        )
        throwable.printStackTrace()
        // buildReport, including the crash file write, runs only for the call that claims the
        // first report.
        if (reportClaimed.compareAndSet(false, true)) {
            val report = buildReport(throwable)
            clientExceptionTelemetry?.capture(throwable, DesktopClientExceptionFailureCode.WindowException)
            reportState.value = report
            return
        }
        // This is an identity comparison, and before registration the stored token is null and
        // never matches.
        if (windowToken === errorSurfaceWindowToken) {
            // The error surface itself threw after an exception was already reported.
            clientExceptionTelemetry?.capture(
                throwable,
                DesktopClientExceptionFailureCode.ErrorSurfaceException
            )
            onUnrecoverablePresentationFailure(throwable)
        }
    }

    fun registerErrorSurfaceWindow(windowToken: Any) {
        this.errorSurfaceWindowToken = windowToken
    }

    private fun buildReport(throwable: Throwable): DesktopFatalErrorReport {
        // For example, IllegalStateException with message "boom" gives "IllegalStateException:
        // boom", while a null or blank message gives just the class name.
        val shortReason = buildString {
            append(throwable.javaClass.simpleName)
            throwable.message?.takeIf(String::isNotBlank)?.let { message ->
                append(": ")
                append(message)
            }
        }
        // This captures the full stack trace, including causes, as text.
        val technicalDetails = StringWriter().use { writer ->
            PrintWriter(writer).use(throwable::printStackTrace)
            writer.toString()
        }
        return DesktopFatalErrorReport(
            shortReason,
            technicalDetails,
            writeCrashReportFile(technicalDetails)
        )
    }

    private fun writeCrashReportFile(technicalDetails: String): String? {
        // Without a directory, no file is written and the report carries a null path.
        val directory = crashReportDirectory ?: return null
        // Any failure while stamping or writing is swallowed and yields null, so the report is
        // still published without a path.
        return runCatching {
            // The stamp has second resolution, so file names sort chronologically.
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
            val reportFile = directory.resolve("vxbe-crash-$stamp.txt")
            desktopAtomicWriteText(reportFile, technicalDetails)
            reportFile.toAbsolutePath().toString()
        }.getOrNull()
    }
}
