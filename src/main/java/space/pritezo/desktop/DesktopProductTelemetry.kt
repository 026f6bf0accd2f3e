/*
 * Builds a size-capped, character-filtered exception telemetry payload from a Throwable and a
 * failure code. The payload builder turns the failure code into a fixed string and keeps at most
 * the first 64 stack frames. Each frame then goes through the text and file-name filters below,
 * which accept only small ASCII sets.
 */
package space.pritezo.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import space.pritezo.app.telemetry.DesktopClientExceptionStackFrameDto
import space.pritezo.app.telemetry.DesktopClientExceptionTelemetryPayloadDto

private const val DESKTOP_CLIENT_EXCEPTION_MAX_STACK_FRAMES = 64

private const val DESKTOP_CLIENT_EXCEPTION_MAX_TYPE_LENGTH = 128

private const val DESKTOP_CLIENT_EXCEPTION_MAX_FRAME_FUNCTION_LENGTH = 255

private const val DESKTOP_CLIENT_EXCEPTION_MAX_FRAME_FILENAME_LENGTH = 128

// Defaults to a telemetry sink that ignores every payload.
val LocalDesktopSpeechTelemetry: ProvidableCompositionLocal<DesktopSpeechTelemetry> =
    staticCompositionLocalOf<DesktopSpeechTelemetry> { DesktopSpeechTelemetry { } }

internal fun desktopClientExceptionTelemetryPayload(
    throwable: Throwable,
    failureCode: DesktopClientExceptionFailureCode,
) = DesktopClientExceptionTelemetryPayloadDto(
    exceptionType = desktopClientExceptionTypeText(desktopDiagnosticThrowableCode(throwable)),
    failureCode =
        when (failureCode) {
            DesktopClientExceptionFailureCode.WindowException -> "window_exception"
            DesktopClientExceptionFailureCode.ErrorSurfaceException -> "error_surface_exception"
            DesktopClientExceptionFailureCode.UncaughtException -> "uncaught_exception"
        },
    stackTrace =
        throwable.stackTrace
            .take(DESKTOP_CLIENT_EXCEPTION_MAX_STACK_FRAMES)
            .map(::desktopClientExceptionStackFrame),
)

/**
 * Bad file names become null. Negative line numbers, which StackTraceElement uses for unknown or
 * native frames, also become null. inApp is true only for classes under space.pritezo.
 */
private fun desktopClientExceptionStackFrame(frame: StackTraceElement) =
    DesktopClientExceptionStackFrameDto(
        function = desktopClientExceptionFrameText("${frame.className}.${frame.methodName}"),
        fileName = frame.fileName?.takeIf(::desktopClientExceptionFileNameIsSafe),
        lineNumber = frame.lineNumber.takeIf { it >= 0 },
        inApp = frame.className.startsWith("space.pritezo."),
    )

/**
 * Each character outside the set becomes '_', then the text is cut to 128 characters. A result not
 * starting with an ASCII letter falls back to UnknownThrowable, so "éFoo" becomes "_Foo" and then
 * the fallback.
 */
private fun desktopClientExceptionTypeText(value: String): String =
    value
        .map { char ->
            if (char.isAsciiLetterOrDigit() || char in "_.$-") {
                char
            } else {
                '_'
            }
        }.joinToString("")
        .take(DESKTOP_CLIENT_EXCEPTION_MAX_TYPE_LENGTH)
        .takeIf { text -> text.firstOrNull()?.isAsciiLetter() == true }
        ?: "UnknownThrowable"

/**
 * Uses the same '_' substitution, but with a wider set that allows brackets, colons, plus and
 * spaces, and a 255-character cap.
 */
private fun desktopClientExceptionFrameText(value: String): String =
    value
        .map { char ->
            if (char.isAsciiLetterOrDigit() || char in "_.$<>()[ ]{}:+-") {
                char
            } else {
                '_'
            }
        }.joinToString("")
        .take(DESKTOP_CLIENT_EXCEPTION_MAX_FRAME_FUNCTION_LENGTH)
        .ifBlank { "unknown" }

/**
 * Rejects instead of rewriting: a name longer than 128 characters, not starting with a letter, or
 * containing a path separator is dropped.
 */
private fun desktopClientExceptionFileNameIsSafe(value: String): Boolean =
    value.length <= DESKTOP_CLIENT_EXCEPTION_MAX_FRAME_FILENAME_LENGTH &&
        value.firstOrNull()?.isAsciiLetter() == true &&
        value.all { char -> char.isAsciiLetterOrDigit() || char in "_.-" }

/**
 * Plain ranges keep this to ASCII, unlike Char.isLetter.
 */
private fun Char.isAsciiLetter(): Boolean = this in 'A'..'Z' || this in 'a'..'z'

private fun Char.isAsciiLetterOrDigit(): Boolean = isAsciiLetter() || this in '0'..'9'
