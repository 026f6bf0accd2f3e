/*
 * Writes text or bytes by filling a uniquely named temporary sibling and then moving it over the
 * target, so a failed write leaves the old file untouched. The move goes through
 * desktopReplaceFile, which on Windows retries access-denied, sharing-violation and lock-violation
 * failures with growing pauses and rethrows any other failure at once. A final cleanup tries to
 * remove the temporary, and a separate helper renames an unreadable file aside.
 */
package space.pritezo.desktop

import com.sun.jna.platform.win32.Kernel32Util
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * A missing os.name property counts as not Windows.
 */
private val DESKTOP_FILE_SYSTEM_IS_WINDOWS = System.getProperty("os.name").orEmpty()
    .startsWith("Windows")

// System messages for Windows error codes 32 (sharing violation) and 33 (lock violation).
private val windowsFileInterferenceReasons by lazy {
    // Lazy, so the native lookup runs only when a Windows failure first reaches the message
    // comparison. Codes whose message lookup fails are dropped.
    listOf(32, 33).mapNotNull(::windowsSystemMessageFor).toSet()
}

/**
 * Four attempts allow at most three pauses, of 25, 50 and 75 ms.
 */
private const val DESKTOP_REPLACE_FILE_ATTEMPTS = 4
private const val DESKTOP_REPLACE_FILE_RETRY_DELAY_MILLIS = 25L

fun desktopAtomicWriteText(file: Path, text: String) {
    desktopAtomicWrite(file) { temporary -> Files.writeString(temporary, text) }
}

fun desktopAtomicWriteBytes(file: Path, bytes: ByteArray) {
    desktopAtomicWrite(file) { temporary -> Files.write(temporary, bytes) }
}

private inline fun desktopAtomicWrite(file: Path, write: (Path) -> Unit) {
    Files.createDirectories(file.parent)
    val temporary = file.resolveSibling("${file.fileName}.${UUID.randomUUID()}.tmp")
    try {
        write(temporary)
        desktopReplaceFile(temporary, file)
    } finally {
        // After a successful move the temporary is already gone, so this matters only after a
        // failure. runCatching keeps a delete error from hiding the original one.
        runCatching { Files.deleteIfExists(temporary) }
    }
}

// Retries moves that Windows refuses with a transient sharing or lock violation, waiting longer after each attempt.
fun desktopReplaceFile(
    prepared: Path,
    target: Path,
    move: (Path, Path) -> Unit = ::desktopRenameReplacing,
    pause: (Long) -> Unit = Thread::sleep,
) {
    // Keeps the first transient refusal. Later refusals are attached to it as suppressed, so the
    // thrown exception records every attempt.
    var firstRefusal: IOException? = null
    repeat(DESKTOP_REPLACE_FILE_ATTEMPTS) { attempt ->
        try {
            move(prepared, target)
            // Returns from desktopReplaceFile itself, because repeat is inline.
            return
        } catch (error: IOException) {
            if (!isTransientWindowsFileInterference(error)) {
                firstRefusal?.let(error::addSuppressed)
                throw error
            }
            firstRefusal?.addSuppressed(error) ?: run { firstRefusal = error }
            if (attempt == DESKTOP_REPLACE_FILE_ATTEMPTS - 1) {
                // For example, four sharing violations throw the first one, carrying the other
                // three as suppressed.
                throw firstRefusal ?: error
            }
            pause(DESKTOP_REPLACE_FILE_RETRY_DELAY_MILLIS * (attempt + 1))
        }
    }
}

private fun desktopRenameReplacing(prepared: Path, target: Path) {
    try {
        Files.move(
            prepared,
            target,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (e: AtomicMoveNotSupportedException) {
        // The fallback move replaces the target but is not atomic.
        Files.move(prepared, target, StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Access denied always counts as transient on Windows. Otherwise only an exact
 * FileSystemException, not a subclass, qualifies, and only when its normalized reason matches one
 * of the cached messages. A null reason never matches.
 */
fun isTransientWindowsFileInterference(error: IOException): Boolean =
    when {
        !DESKTOP_FILE_SYSTEM_IS_WINDOWS -> false
        error is AccessDeniedException -> true
        error.javaClass != FileSystemException::class.java -> false
        else -> (error as FileSystemException).reason?.let(::windowsSystemMessageText) in windowsFileInterferenceReasons
    }

/**
 * Any failure of the native lookup yields null instead of an exception.
 */
fun windowsSystemMessageFor(code: Int): String? =
    runCatching { windowsSystemMessageText(Kernel32Util.formatMessage(code)) }.getOrNull()

/**
 * Both sides of the comparison use this normalization, so trailing whitespace or a final period
 * cannot prevent a match.
 */
private fun windowsSystemMessageText(message: String): String =
    message.trim().trimEnd('.')

/**
 * Appends ".unreadable-" and the current time in milliseconds to the name. Move failures are
 * swallowed, so the file may stay where it was.
 */
internal fun desktopQuarantineUnreadableFile(file: Path) {
    val quarantine = file.resolveSibling("${file.fileName}.unreadable-${System.currentTimeMillis()}")
    runCatching { Files.move(file, quarantine, StandardCopyOption.REPLACE_EXISTING) }
}
