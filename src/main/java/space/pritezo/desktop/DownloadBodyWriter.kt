/*
 * Streams a successful HTTP response body into the destination file and returns the number of
 * bytes copied. A non-success status throws IllegalStateException before the file is opened.
 */
package space.pritezo.desktop

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.nio.file.Path

internal class DownloadBodyWriter(
    private val destination: Path,
) {
    suspend operator fun invoke(response: HttpResponse): Long {
        if (!response.status.isSuccess()) error("release download failed: ${response.status}")
        return response.bodyAsChannel().copyAndClose(destination.toFile().writeChannel())
    }
}
