/*
 * Checks web and mailto addresses before passing them to the platform's browser or mail client,
 * and downloads account files into new temporary folders so the system's default application can
 * open them. Web addresses need an http or https scheme and a host. Mail addresses must pass a
 * length cap, a single-recipient pattern, and a query check that decodes percent escapes as strict
 * UTF-8. Both download functions create a unique "open-" folder under the given directory, build a
 * sanitized name whose extension is on an allow list, and confirm the resolved path sits directly
 * inside that folder. A success flag tells the finally block whether to clean that folder up.
 */
package space.pritezo.desktop

import java.awt.Desktop
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import space.pritezo.app.api.AccountFileApi

fun isDesktopWebAddress(address: String): Boolean {
    // A string that fails URI syntax gives false instead of throwing; a relative URI has a null
    // scheme, which matches neither comparison.
    val uri = runCatching { URI(address) }.getOrNull() ?: return false
    return (uri.scheme.equals("https", ignoreCase = true) ||
        uri.scheme.equals("http", ignoreCase = true)) &&
        !uri.host.isNullOrEmpty()
}

/**
 * Every failure, including the require messages and errors thrown by browse, comes back as
 * Result.failure.
 */
fun openDesktopWebAddress(address: String): Result<Unit> = runCatching {
    require(isDesktopWebAddress(address)) { "unsupported_web_address" }
    require(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        "web_browser_unavailable"
    }
    Desktop.getDesktop().browse(URI(address))
}

fun isDesktopMailAddress(address: String): Boolean = parseDesktopMailAddress(address) != null

/**
 * The mail parameter lets callers swap out the Desktop call; the default is composeMail.
 */
fun openDesktopMailAddress(
    address: String,
    mail: (URI) -> Unit = ::composeMail,
): Result<Unit> = runCatching {
    val uri = requireNotNull(parseDesktopMailAddress(address)) { "unsupported_mail_address" }
    mail(uri)
}

private fun composeMail(uri: URI) {
    require(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
        "mail_client_unavailable"
    }
    Desktop.getDesktop().mail(uri)
}

private fun parseDesktopMailAddress(address: String): URI? {
    if (address.length > MAIL_ADDRESS_MAX_CHARS || !address.startsWith(MAIL_SCHEME_PREFIX, ignoreCase = true)) {
        return null
    }
    val afterScheme = address.substring(MAIL_SCHEME_PREFIX.length)
    val recipient = afterScheme.substringBefore('?')
    // The query is null only when there is no '?'; a trailing "?" gives an empty query, which
    // isSafeMailQuery rejects.
    val query = afterScheme.takeIf { '?' in it }?.substringAfter('?')
    return address.takeIf {
        recipient.matches(MAIL_RECIPIENT) && (query == null || isSafeMailQuery(query))
    }?.let { runCatching { URI(it) }.getOrNull() }
}

private const val MAIL_SCHEME_PREFIX = "mailto:"
private val MAIL_PLAIN_TEXT_PARAMETERS = setOf("subject", "body")
private const val MAIL_ADDRESS_MAX_CHARS = 2000
private const val HEX_RADIX = 16
private const val PERCENT_ESCAPE_LENGTH = 3

// Single plain recipient: no consecutive dots, dotted host with an alphabetic top-level label.
private val MAIL_RECIPIENT = Regex(
    "(?!.*\\.\\.)[A-Za-z0-9](?:[A-Za-z0-9._+-]{0,62}[A-Za-z0-9])?" +
        "@(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,24}",
)

/**
 * Space, '#' and a second '?' are not in this set, so any query containing them fails.
 */
private val MAIL_QUERY_CHARACTERS = Regex("[A-Za-z0-9\\-._~!*()%+,:@/=&]+")

// Only a single subject and a single body parameter with plain text values are accepted.
private fun isSafeMailQuery(query: String): Boolean {
    if (query.isEmpty() || !query.matches(MAIL_QUERY_CHARACTERS)) return false
    val names = mutableSetOf<String>()
    // An empty piece, as in "subject=a&&body=b", has no '=' and fails the check below.
    return query.split('&').all { parameter ->
        val nameSeparator = parameter.indexOf('=')
        // This rejects a missing '=' and an empty name.
        if (nameSeparator <= 0) return@all false
        val name = parameter.substring(0, nameSeparator).lowercase()
        // Names are lowercased first, so "Subject" and "subject" count as a duplicate and fail.
        if (name !in MAIL_PLAIN_TEXT_PARAMETERS || !names.add(name)) return@all false
        // Any further '=' stays in the value, and an empty value passes because all on an empty
        // string is true.
        parameter.substring(nameSeparator + 1)
            .decodeMailQueryValue()
            ?.all { it.isPlainMailTextCharacter() } == true
    }
}

/**
 * '+' is kept as is, not turned into a space; a short or non-hex escape such as "%4" or "%G1"
 * returns null.
 */
private fun String.decodeMailQueryValue(): String? {
    val decoded = ByteArrayOutputStream()
    var index = 0
    while (index < length) {
        when (val character = this[index]) {
            '%' -> {
                val high = getOrNull(index + 1)?.digitToIntOrNull(HEX_RADIX) ?: return null
                val low = getOrNull(index + 2)?.digitToIntOrNull(HEX_RADIX) ?: return null
                // For "%C3": 12 * 16 + 3 = 195, written as one byte.
                decoded.write(high * HEX_RADIX + low)
                index += PERCENT_ESCAPE_LENGTH
            }
            else -> {
                // The query already matched an ASCII-only pattern, so each character fits in one
                // byte.
                decoded.write(character.code)
                index++
            }
        }
    }
    // REPORT makes invalid UTF-8, such as a lone "%C3", throw; runCatching turns that into null.
    return Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .runCatching { decode(ByteBuffer.wrap(decoded.toByteArray())).toString() }
        .getOrNull()
}

private fun Char.isPlainMailTextCharacter(): Boolean = when {
    this == '<' || this == '>' -> false
    else -> Character.getType(this).toByte().let {
        it != Character.CONTROL && it != Character.FORMAT &&
            it != Character.LINE_SEPARATOR && it != Character.PARAGRAPH_SEPARATOR &&
            it != Character.PRIVATE_USE
    }
}

/**
 * The fallback "file" only matters for blank titles, which then get no extension and return false.
 */
fun isDesktopSavedFileOpenableExternally(displayName: String): Boolean =
    isSafeDesktopExternalOpenFileName(safeSavedFileName(displayName, "file"))

suspend fun downloadDesktopAccountFileDisplayForOpen(
    api: AccountFileApi,
    fileReference: String,
    title: String,
    directory: Path,
    ioDispatcher: CoroutineDispatcher,
): Path {
    // The fetch runs on the caller's context; only the file work moves to ioDispatcher.
    val bytes = api.getAccountFileDisplay(fileReference)
    return withContext(ioDispatcher) {
        Files.createDirectories(directory)
        val openDirectory = Files.createTempDirectory(directory, "open-")
        var succeeded = false
        try {
            // The old extension is dropped: "holiday.png" becomes "holiday.jpg".
            val baseName = safeSavedFileName(title, UUID.randomUUID().toString())
                .substringBeforeLast('.')
                .ifBlank { "photo" }
            val safeName = "$baseName.jpg"
            require(isSafeDesktopExternalOpenFileName(safeName)) { UNSAFE_SAVED_FILE_TYPE }
            // Normalizing and then comparing the parent rejects any name that resolves outside
            // openDirectory or into a nested folder.
            val destination = openDirectory.resolve(safeName).normalize()
            require(destination.parent?.sameWindowsPath(openDirectory) == true) {
                INVALID_SAVED_FILE_NAME
            }
            Files.write(destination, bytes)
            succeeded = true
            destination
        } finally {
            if (!succeeded) openDirectory.toFile().deleteRecursively()
        }
    }
}

suspend fun downloadDesktopAccountFileForOpen(
    api: AccountFileApi,
    fileReference: String,
    directory: Path,
    ioDispatcher: CoroutineDispatcher,
): Path = withContext(ioDispatcher) {
    Files.createDirectories(directory)
    val openDirectory = Files.createTempDirectory(directory, "open-")
    var succeeded = false
    try {
        // Unlike the display download, this keeps the title's own extension, so "data.csv" fails
        // the allow-list check.
        val destination = writeDesktopAccountFile(api, fileReference, { metadata ->
            val safeName = safeSavedFileName(metadata.title, UUID.randomUUID().toString())
            require(isSafeDesktopExternalOpenFileName(safeName)) { UNSAFE_SAVED_FILE_TYPE }
            val path = openDirectory.resolve(safeName).normalize()
            require(path.parent?.sameWindowsPath(openDirectory) == true) { INVALID_SAVED_FILE_NAME }
            path
        }, ioDispatcher)
        succeeded = true
        destination
    } finally {
        if (!succeeded) Files.deleteIfExists(openDirectory)
    }
}

internal fun openLocalSavedFile(destination: Path) {
    require(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        "file_open_unavailable"
    }
    Desktop.getDesktop().open(destination.toFile())
}

/**
 * Windows-reserved and control characters become '-', then trailing dots are removed: "a/b:c."
 * becomes "a-b-c".
 */
internal fun safeSavedFileName(title: String, fallback: String): String =
    title
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "-")
        .trim()
        .trimEnd('.')
        .ifBlank { "saved-file-$fallback" }

/**
 * Only the text after the last dot counts, compared in lowercase: "REPORT.PDF" passes, while
 * "notes" yields "" and fails.
 */
fun isSafeDesktopExternalOpenFileName(fileName: String): Boolean =
    fileName.substringAfterLast('.', missingDelimiterValue = "")
        .lowercase() in DESKTOP_EXTERNAL_OPEN_FILE_EXTENSIONS

private const val UNSAFE_SAVED_FILE_TYPE = "unsafe_saved_file_type"
private const val INVALID_SAVED_FILE_NAME = "invalid_saved_file_name"

private val DESKTOP_EXTERNAL_OPEN_FILE_EXTENSIONS = setOf(
    "bmp",
    "docx",
    "gif",
    "jpeg",
    "jpg",
    "json",
    "log",
    "markdown",
    "md",
    "odp",
    "ods",
    "odt",
    "pdf",
    "png",
    "pptx",
    "text",
    "txt",
    "webp",
    "xlsx",
    "yaml",
    "yml",
)
