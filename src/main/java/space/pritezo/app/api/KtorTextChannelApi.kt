/*
 * Sends text-channel calls through the shared executor: each call builds fresh auth, POSTs to a
 * path under root, checks the status, then decodes the body into the declared response DTO.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

internal class KtorTextChannelApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), TextChannelApi {
    override suspend fun issueTextPairingCode(request: IssueTextPairingCodeRequestDto): IssueTextPairingCodeResponseDto {
        // Auth is created per call and applied to the request builder below.
        val auth = executor.newRequestAuth(false)
        val response =
            executor.httpClient.request(root + "/api/text/pairing-codes") {
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        // The status is checked before the body is read, so error responses never reach decoding.
        executor.requireSuccess(response)
        // Undecodable bodies are reported as a malformed API response.
        return try {
            // The target type comes from the function's return type.
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun disconnectTextChannel(): DisconnectTextChannelResponseDto {
        val auth = executor.newRequestAuth(false)
        val response =
            executor.httpClient.request(root + "/api/text/disconnect") {
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
            }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
