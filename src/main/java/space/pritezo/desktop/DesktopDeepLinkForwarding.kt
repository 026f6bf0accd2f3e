/*
 * Sends a deep link URI to an already running instance over the loopback channel described in the
 * channel file, and reports whether that instance accepted it. It returns false in every failure
 * case, so the caller can fall back to handling the link itself.
 */
package space.pritezo.desktop

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path

object DesktopDeepLinkForwarding {
    fun forwardToRunningInstance(channelFile: Path, rawUri: String): Boolean {
        // There is nothing to contact when the descriptor is missing or unreadable.
        val descriptor = DesktopDeepLinkChannelDescriptor.read(channelFile) ?: return false
        return try {
            val connection = URI("http://127.0.0.1:${descriptor.port}$DESKTOP_DEEP_LINK_PATH")
                .toURL()
                .openConnection()
            if (connection !is HttpURLConnection) {
                return false
            }
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = DEEP_LINK_CONNECT_TIMEOUT_MILLISECONDS
                connection.readTimeout = DEEP_LINK_READ_TIMEOUT_MILLISECONDS
                connection.doOutput = true
                connection.setRequestProperty(DESKTOP_DEEP_LINK_TOKEN_HEADER, descriptor.token)
                connection.outputStream.use { output ->
                    output.write(rawUri.toByteArray(Charsets.UTF_8))
                }
                // Only a 204 response counts as accepted; any other status means the link was not
                // delivered.
                connection.responseCode == 204
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Connection, timeout and I/O failures all count as not forwarded.
            false
        }
    }
}
