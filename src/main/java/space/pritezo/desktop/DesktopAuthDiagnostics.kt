package space.pritezo.desktop

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

import javax.net.ssl.SSLException

/** Whole-string match: only short lowercase identifiers pass through as codes. */
private val DIAGNOSTIC_CODE_PATTERN = Regex("[a-z0-9_]{1,64}")

private const val DESKTOP_AUTH_DIAGNOSTICS_MAX_BYTES: Long = 1L shl 20

/**
 * Null gives "-", and anything off the pattern gives "unrecognized".
 */
internal fun diagnosticCode(code: String?): String =
    when {
        code == null -> "-"
        DIAGNOSTIC_CODE_PATTERN.matches(code) -> code
        else -> "unrecognized"
    }

/**
 * SSLException extends IOException, so its branch must come first.
 */
internal fun failureCategory(failure: Throwable?): String =
    when (failure) {
        is SSLException -> "tls"
        is IOException -> "network"
        else -> "other"
    }

/**
 * Append-only sign-in diagnostics file (one line per event: time, app version, event, code,
 * failure category). It never holds tokens or identifiers: codes pass through [diagnosticCode] and
 * failures through [failureCategory]. Once the file passes 1 MiB it starts over. Write failures are
 * ignored, since diagnostics must never break sign-in.
 */
class DesktopAuthDiagnosticsLog(
    private val path: Path,
    private val appVersion: String,
) {
    @Synchronized
    fun record(event: String, code: String? = null, failure: Throwable? = null) {
        val line = "${Instant.now()} v$appVersion ${diagnosticCode(event)} " +
            "code=${diagnosticCode(code)} failure=${if (failure == null) "-" else failureCategory(failure)}\n"
        runCatching {
            path.parent?.let(Files::createDirectories)
            val restart = Files.exists(path) && Files.size(path) >= DESKTOP_AUTH_DIAGNOSTICS_MAX_BYTES
            Files.write(
                path,
                line.toByteArray(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                if (restart) StandardOpenOption.TRUNCATE_EXISTING else StandardOpenOption.APPEND,
            )
        }
    }
}
