/*
 * Sends the account-deletion confirmation as a JSON POST through the shared executor and decodes
 * the reply into a DeleteAccountResponseDto. The executor supplies the HTTP client and the auth,
 * and requireSuccess screens the status before any decoding is tried.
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

internal class KtorAccountDeletionApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), AccountDeletionApi {

    override suspend fun deleteAccount(confirmation: String): DeleteAccountResponseDto {
        // This call passes true where the file reads pass includeIdempotency = false, so deletion
        // is the request that asks for idempotency data.
        val auth = executor.newRequestAuth(true)
        val response = executor.httpClient.request(root + "/api/account/deletion") {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(deleteAccountRequest(confirmation))
        }
        executor.requireSuccess(response)
        // A body that cannot be decoded is reported as a malformed response.
        return try {
            response.body<DeleteAccountResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
