/*
 * Streams an account data export from the server to a caller-supplied sink. It posts an
 * authenticated request, checks the status and that the body is a zip, then copies the body to
 * writeChunk in pieces of up to 65536 bytes until the channel closes.
 */
package space.pritezo.app.api

import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.readAvailable

internal class KtorAccountDataExportApi(
    executor: KtorRequestExecutor
) : KtorCapabilityTransport(executor), AccountDataExportApi {
    /**
     * writeChunk gets one reused buffer plus the count of valid leading bytes, which the next read
     * overwrites.
     */
    override suspend fun streamAccountDataExport(writeChunk: suspend (ByteArray, Int) -> Unit) {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient
            .request("${executor.root}/api/account/data-export") {
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
                // The export can be large, so no time limit applies to the request.
                timeout {
                    requestTimeoutMillis = Long.MAX_VALUE
                    socketTimeoutMillis = Long.MAX_VALUE
                }
            }
        executor.requireSuccess(response)
        // Parameters after ';' are ignored, so "application/zip; x=y" passes, while a missing
        // header fails.
        if (response.headers[HttpHeaders.ContentType]
                ?.substringBefore(';')
                ?.trim() != "application/zip"
        ) {
            malformedApiResponse()
        }
        val channel = response.bodyAsChannel()
        val buffer = ByteArray(65536)
        while (!channel.isClosedForRead) {
            val read = channel.readAvailable(buffer)
            // A negative count marks end of stream; empty reads skip the sink.
            if (read < 0) {
                return
            }
            if (read > 0) {
                writeChunk(buffer, read)
            }
        }
    }
}
