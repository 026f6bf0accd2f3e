package space.pritezo.desktop

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale

private const val DESKTOP_PERSON_BROWSER_CLOSE_TIMEOUT_MILLIS = 10_000
private const val DESKTOP_PERSON_PROFILE_PREFIX = "vxbe_person_"
private const val DESKTOP_PERSON_PROFILE_DIGEST_LENGTH = 32
private const val DESKTOP_PERSON_BROWSER_CLEAR_ATTEMPTS = 20
private const val DESKTOP_PERSON_BROWSER_CLEAR_RETRY_MILLIS = 100L
private const val DESKTOP_PERSON_EVENT_READY = 1
private const val DESKTOP_PERSON_EVENT_UNAVAILABLE = 2

internal fun desktopPersonBrowserProfileName(accountId: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(accountId.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte) }
    // Keeps 32 hex characters, the first 16 digest bytes, so each account maps to one stable
    // 44-character profile name.
    return DESKTOP_PERSON_PROFILE_PREFIX +
        digest.take(DESKTOP_PERSON_PROFILE_DIGEST_LENGTH)
}

internal fun isDesktopPersonBrowserOpenUrl(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    return uri.isAbsolute &&
        uri.scheme?.equals("https", ignoreCase = true) == true &&
        uri.port == -1 &&
        uri.authority?.let { authority ->
            authority.isNotEmpty() && !authority.contains('@')
        } == true
}

internal fun desktopPersonBrowserDataRoot(): Path =
    Paths.get(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "Vxbe",
        "PersonBrowser",
    )

/**
 * Best-effort cleanup: removes the children of [root], retrying until the
 * directory is empty or the attempts run out. The root directory itself is
 * left in place.
 */
private fun clearPersonBrowserDataRoot(root: Path) {
    // At most 20 passes 100 ms apart, roughly two seconds before giving up silently.
    repeat(DESKTOP_PERSON_BROWSER_CLEAR_ATTEMPTS) {
        deleteDataRootChildren(root)
        if (personBrowserDataRootCleared(root)) return
        Thread.sleep(DESKTOP_PERSON_BROWSER_CLEAR_RETRY_MILLIS)
    }
}

private fun deleteDataRootChildren(root: Path) {
    // Errors are swallowed here; the emptiness check decides whether another pass runs.
    runCatching {
        if (!Files.isDirectory(root)) return
        Files.newDirectoryStream(root).use { children ->
            children.forEach(::recursiveDeleteIfExists)
        }
    }
}

private fun personBrowserDataRootCleared(root: Path): Boolean {
    if (!Files.isDirectory(root)) return true
    return Files.newDirectoryStream(root).use { children -> !children.iterator().hasNext() }
}

private fun recursiveDeleteIfExists(path: Path): Boolean {
    if (!Files.exists(path)) return true
    // Reverse order deletes children before their parent directories.
    Files.walk(path).sorted(Comparator.reverseOrder()).forEach { candidate ->
        runCatching { Files.deleteIfExists(candidate) }
    }
    return !Files.exists(path)
}
