/*
 * Parses the key=value channel file written by DesktopDeepLinkChannel into a port and token,
 * returning null if the file can't be read or either value is missing or invalid.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

internal data class DesktopDeepLinkChannelDescriptor(
    val port: Int,
    val token: String,
) {
    companion object {
        fun read(channelFile: Path): DesktopDeepLinkChannelDescriptor? = runCatching {
            val values = Files.readAllLines(channelFile)
                .mapNotNull { line ->
                    val separator = line.indexOf('=')
                    // Lines with no '=' or starting with '=' are skipped; a value may itself
                    // contain '='.
                    if (separator <= 0) null else line.substring(0, separator) to line.substring(separator + 1)
                }
                .toMap()
            DesktopDeepLinkChannelDescriptor(
                port = values["port"]?.toIntOrNull() ?: return@runCatching null,
                token = values["token"]?.takeIf(String::isNotBlank) ?: return@runCatching null,
            )
        }.getOrNull()
    }
}
