package space.pritezo.desktop

import java.io.IOException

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
