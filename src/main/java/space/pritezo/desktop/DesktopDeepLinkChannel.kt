package space.pritezo.desktop

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors

internal class DesktopDeepLinkChannel(
    private val channelFile: Path,
    private val onDeepLink: (String) -> Unit,
) : AutoCloseable {
    /**
     * Shared secret of 32 random bytes rendered as two hex characters each; a client can only
     * present it by reading the channel file.
     */
    private val token = SecureRandom()
        .let { random -> ByteArray(32).also(random::nextBytes) }
        .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte) }
    /**
     * Port 0 lets the OS pick a free port, which is published through the file and the port
     * property.
     */
    private val server = ServerSocket(
        /* port = */ 0,
        /* backlog = */ 0,
        /* bindAddr = */ InetAddress.getLoopbackAddress(),
    )
    private val serverExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vxbe-deeplink-channel").apply {
            // Daemon, so a thread blocked in accept() does not keep the JVM alive.
            isDaemon = true
        }
    }

    init {
        serverExecutor.execute {
            while (!server.isClosed) {
                val connection = try {
                    server.accept()
                } catch (_: IOException) {
                    // An IOException after close() is the normal way accept() ends; any other
                    // accept failure shuts the whole channel down.
                    if (!server.isClosed) {
                        close()
                    }
                    return@execute
                }
                // use closes each connection after its single response, so requests are served
                // strictly one after another.
                connection.use { handleConnection(it) }
            }
        }
        // The file is written only after the socket is bound, so a reader never finds a port that
        // is not yet listening.
        try {
            channelFile.parent?.let(Files::createDirectories)
            Files.writeString(channelFile, "port=${server.localPort}\ntoken=$token\n")
        } catch (error: Exception) {
            // Releases the port and thread before rethrowing, since the caller never receives an
            // instance to close.
            close()
            throw error
        }
    }

    val port: Int
        get() = server.localPort

    private fun handleConnection(connection: Socket) {
        // Limits how long a slow client can hold the only server thread.
        connection.soTimeout = DEEP_LINK_READ_TIMEOUT_MILLISECONDS
        val status = try {
            val input = connection.getInputStream()
            statusFor(input)
        } catch (_: SocketTimeoutException) {
            DEEP_LINK_REQUEST_TIMEOUT_STATUS
        } catch (_: IOException) {
            400
        } catch (_: Exception) {
            500
        }
        // Write errors are ignored because the connection is closed right afterwards anyway.
        runCatching {
            connection.getOutputStream().write(deepLinkResponse(status))
            connection.getOutputStream().flush()
        }
    }

    private fun statusFor(input: java.io.InputStream): Int {
        // Checks run in order, so a wrong method gives 405 before the path (404) or token (403) is
        // examined, and the body is read only after the token matches.
        val request = readRequest(input) ?: return 400
        if (!request.method.equals("POST", ignoreCase = true)) return 405
        if (request.path != DESKTOP_DEEP_LINK_PATH) return 404
        // isEqual takes the same time wherever the bytes differ; a missing token header compares
        // as empty and fails.
        if (!MessageDigest.isEqual(
                token.toByteArray(Charsets.UTF_8),
                request.token.orEmpty().toByteArray(Charsets.UTF_8),
            )
        ) {
            return 403
        }
        // With Content-Length 20, exactly 20 bytes are read; a shorter stream, a missing header or
        // an unparsable number all give 400.
        val contentLength = request.contentLength ?: return 400
        if (contentLength !in 0..DEEP_LINK_BODY_BYTE_LIMIT) return 400
        val body = input.readNBytes(contentLength)
        if (body.size != contentLength) return 400
        val deepLink = body.toString(Charsets.UTF_8)
        if (!deepLink.startsWith("vxbe://", ignoreCase = true)) return 400
        onDeepLink(deepLink)
        return 204
    }

    private fun readRequest(input: java.io.InputStream): DesktopDeepLinkRequest? {
        val requestLine = readHttpLine(input) ?: return null
        val requestParts = requestLine.split(' ')
        if (requestParts.size != DEEP_LINK_REQUEST_LINE_PART_COUNT) return null
        val headers = linkedMapOf<String, String>()
        // After the request line, only a bounded number of header lines is read; if no blank line
        // arrives by then, the request is rejected.
        repeat(DEEP_LINK_HEADER_COUNT_LIMIT) {
            val line = readHttpLine(input) ?: return null
            if (line.isEmpty()) {
                val transferEncoding = headers["transfer-encoding"]
                val contentLength = headers["content-length"]?.toIntOrNull()
                // Any Transfer-Encoding is refused, so the body is always sized by Content-Length.
                if (transferEncoding != null) return null
                return DesktopDeepLinkRequest(
                    /* method = */ requestParts[0],
                    /* path = */ requestParts[1],
                    /* token = */ headers["x-vxbe-deeplink-token"],
                    /* contentLength = */ contentLength,
                )
            }
            // A line with no colon, or one starting with a colon, rejects the request.
            val separator = line.indexOf(':').takeIf { it > 0 } ?: return null
            val name = line.substring(0, separator).trim().lowercase(Locale.ROOT)
            val value = line.substring(separator + 1).trim()
            // Names are lowercased first, so a header repeated in any letter case rejects the
            // request.
            if (headers.put(name, value) != null) return null
        }
        return null
    }

    private fun readHttpLine(input: java.io.InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            // Reading one byte at a time consumes nothing past the blank line, leaving the body
            // for readNBytes.
            val next = input.read()
            when (next) {
                -1 -> return bytes.takeIf { it.size() > 0 }?.toString(Charsets.UTF_8)
                '\n'.code -> return bytes.toString(Charsets.UTF_8)
                '\r'.code -> {
                    // A CR must be followed by LF; otherwise the thrown IOException turns into a
                    // 400.
                    if (input.read() != '\n'.code) throw IOException("desktop_deep_link_invalid_line_ending")
                    return bytes.toString(Charsets.UTF_8)
                }
            }
            // The size is checked before each write, so a line never grows past the limit.
            if (bytes.size() >= DEEP_LINK_HEADER_LINE_BYTE_LIMIT) throw IOException("desktop_deep_link_header_line_too_large")
            bytes.write(next)
        }
    }

    override fun close() {
        // Closing the socket first makes the blocked accept() throw so the loop exits; shutdownNow
        // then interrupts the thread.
        server.close()
        serverExecutor.shutdownNow()
        runCatching { Files.deleteIfExists(channelFile) }
    }
}
